/*
 * Holds in-app purchase settings: products and subscriptions keyed by id, a free-submission limit
 * and rate, a registration-enforcement flag, and a contact email and phone. It is a plain holder
 * filled through setters. The id getters return copies of the key sets, or null when that map was
 * never set.
 */
package com.solrafen.snappii.iap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PurchaseConfig {

    /**
     * The map keys are the ids that getAllProductIds and getAllSubscriptionIds return.
     */
    private Map<String, Product> products;
    private Map<String, Subscription> subscriptions;
    /**
     * Boxed, so it stays null when no limit was set, which is different from a limit of 0.
     */
    private Integer maxFreeSubmissions;
    private String freeSubmissionRate;
    private boolean enforceRegistration;
    private String email;
    private String phone;

    /**
     * Keeps an id and an availability flag but exposes neither. Through this class only the
     * product's map key is read.
     */
    public static class Product {
        private String id;
        private boolean isAvailable;

        public Product(String id, boolean isAvailable) {
            this.id = id;
            this.isAvailable = isAvailable;
        }
    }

    public static class Subscription {
        private String type;
        private String id;
        private boolean isAvailable;

        public Subscription(String type, String id, boolean isAvailable) {
            this.id = id;
            this.type = type;
            this.isAvailable = isAvailable;
        }

        public String getType() {
            return type;
        }

        public boolean isAvailable() {
            return isAvailable;
        }
    }

    public void setMaxFreeSubmissions(Integer maxFreeSubmissions) {
        this.maxFreeSubmissions = maxFreeSubmissions;
    }

    public Integer getMaxFreeSubmissions() {
        return maxFreeSubmissions;
    }

    public void setFreeSubmissionRate(String freeSubmissionRate) {
        this.freeSubmissionRate = freeSubmissionRate;
    }

    public String getFreeSubmissionRate() {
        return freeSubmissionRate;
    }

    public void setEnforceRegistration(boolean enforceRegistration) {
        this.enforceRegistration = enforceRegistration;
    }

    public boolean isEnforceRegistration() {
        return enforceRegistration;
    }

    public void setProducts(Map<String, Product> products) {
        this.products = products;
    }

    public Set<String> getAllProductIds() {
        // Returns a new HashSet, so callers can change it without touching the map. It returns
        // null, not an empty set, when products were never set.
        return products != null ? new HashSet<>(products.keySet()) : null;
    }

    public Map<String, Subscription> getSubscriptions() {
        // Returns the stored map itself, so changes made through it change this config.
        return subscriptions;
    }

    public Subscription getSubscription(String id) {
        // Returns null both for an unknown id and when no subscriptions were set.
        return subscriptions != null ? subscriptions.get(id) : null;
    }

    public Set<String> getAllSubscriptionIds() {
        return subscriptions != null ? new HashSet<>(subscriptions.keySet()) : null;
    }

    public void setSubscriptions(Map<String, Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

}
