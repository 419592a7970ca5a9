/*
 * Mutable holders filled through setters: the outer object keeps the list of Review entries plus
 * the average rating and total count, and each Review keeps an author, a text, a date string and a
 * float rating.
 */
package com.solrafen.snappii.ui.view;

import java.util.ArrayList;
import java.util.List;

/** One page of a business's reviews as the server sends it, with the totals. */
public class BusinessReviews {
    /**
     * Starts as an empty list, so getReviews returns no null unless setReviews is given one.
     */
    private List<Review> reviews = new ArrayList<>();
    private double averageRating;
    /**
     * Kept apart from the list, whose size covers only the entries held here.
     */
    private int totalReviews;

    public static class Review {
        private String author;
        private String text;
        /**
         * Kept as the text received, not parsed into a date.
         */
        private String date;
        private float rating;

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public float getRating() {
            return rating;
        }

        public void setRating(float rating) {
            this.rating = rating;
        }
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        // Stores the given list itself, so later changes to it show through getReviews.
        this.reviews = reviews;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public int getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }
}
