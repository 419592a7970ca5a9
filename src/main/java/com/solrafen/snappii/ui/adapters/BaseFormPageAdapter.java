/*
 * Supplies the pages of a form to a ViewPager, turning each SnappiiPage into a FormLayout through
 * the subclass's createFormLayout, which builds control views with LayoutBuilder and this adapter
 * as its listener. The pages list and attachedViews are kept index-aligned by addPageAll, addPage
 * and removePage, so attachedViews entry i holds the SViews currently built for page i. During a
 * build, onPreCreated filters controls by the current user type, and onViewCreated binds each view
 * to the SValue that formValue holds for its control id. setFormValue must be called before any
 * page is built, because building pages and isParentInFramedView read formValue.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.InnerScrollView;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.LockableScrollView;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.form.FormLayout;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseFormPageAdapter extends PagerAdapter implements LayoutBuilder.LayoutBuilderListener {

  protected SViewFactory sViewFactory;

  /**
   * Ordered pages shown by the pager; an index here is also the pager position and the index of
   * the matching attachedViews entry.
   */
  protected List<SnappiiPage> pages = new ArrayList<SnappiiPage>();

  protected SFormValue formValue;

  protected Listener listener;

  // TODO Check if we really need separate views on each page or just one view for all
  private List<List<SView>> attachedViews = new ArrayList<List<SView>>();

  protected SButtonListener sButtonListener;

  public BaseFormPageAdapter(SViewFactory sViewFactory, SButtonListener sButtonListener) {
    this.sViewFactory = sViewFactory;
    this.sButtonListener = sButtonListener;
  }

  @Override
  public int getCount() {
    return pages.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object o) {
    // instantiateItem returns the page view itself as the key object, so a plain equality check
    // identifies it.
    return view.equals(o);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return pages.get(position).getTitle();
  }

  @Override
  public int getItemPosition(Object object) {
    // Each page view is tagged with the page it was built for, so after addPage or removePage its
    // current index is reported. For example, with pages [A, B, C] and B removed, the view tagged
    // C reports 1 and the view tagged B reports POSITION_NONE, so the pager destroys it. Views
    // whose tag is not a SnappiiPage, such as the null tag of a view built past the end of the
    // list, stay unchanged.
    if (object instanceof View) {
      Object tag = ((View) object).getTag();
      if (tag instanceof SnappiiPage) {
        int index = pages.indexOf(tag);
        return (index == -1) ? POSITION_NONE : index;
      }
    }
    return POSITION_UNCHANGED;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
    // The page's own index: after removePage the old position may hold a neighbouring page.
    int index = pages.indexOf(((View) object).getTag());
    // If the page was already removed, its attachedViews entry went with it, so there is nothing
    // to clear.
    if (index != -1) {
      //lose link between old SView on the page and pager.
      attachedViews.get(index).clear();
    }
  }

  @Override
  public FormLayout instantiateItem(ViewGroup viewgroup, int index) {
    FormLayout view = null;
    if (listener != null) {
      listener.onPageCreationStarted(this, index);
    }

    Context context = viewgroup.getContext();

    if (context != null) {
      SnappiiPage snappiiPage = null;
      // A position past the end of the list leaves the page null, and createFormLayout must accept
      // that.
      if (!pages.isEmpty() && pages.size() > index) {
        snappiiPage = pages.get(index);
      }

      view = createFormLayout(snappiiPage, context, viewgroup, index);

      viewgroup.addView(view);

      // The tag is what getItemPosition and destroyItem use to find the page's current index.
      view.setTag(snappiiPage);

      if (listener != null) {
        listener.onPageCreated(this, index, view);
      }
    }
    return view;
  }

  /**
   * Flattens the per-page lists in page order; pages that are not currently instantiated add
   * nothing because destroyItem clears their lists.
   */
  public List<SView> getAttachedViews() {
    List<SView> result = new ArrayList<SView>();
    for (List<SView> attached : attachedViews) {
      result.addAll(attached);
    }
    return result;
  }

  public void addPageAll(List<SnappiiPage> pages) {
    int oldSize = this.pages.size();

    this.pages.addAll(pages);

    int newSize = this.pages.size();

    // One empty view list per appended page keeps attachedViews the same length as pages.
    for (int i = oldSize; i < newSize; i++) {
      this.attachedViews.add(new ArrayList<SView>());
    }

    notifyDataSetChanged();
  }

  public void addPage(int index, SnappiiPage page) {
    // An out-of-range index throws here, before attachedViews is touched, so the two lists stay
    // aligned.
    this.pages.add(index, page);
    this.attachedViews.add(index, new ArrayList<SView>());
    notifyDataSetChanged();
  }

  public void removePage(SnappiiPage page) {
    // Only the first occurrence is removed; a page not in the list is a no-op and causes no
    // refresh.
    int index = pages.indexOf(page);
    if (index != -1) {
      pages.remove(index);
      attachedViews.remove(index);
      notifyDataSetChanged();
    }
  }

  public boolean isEmpty() {
    return pages.isEmpty();
  }

  public SnappiiPage getPage(int position) {
    return pages.get(position);
  }

  public int getPagePosition(SnappiiPage page) {
    return pages.indexOf(page);
  }

  public List<SnappiiPage> getAllPage() {
    return Collections.unmodifiableList(pages);
  }

  protected ViewGroup createPageLayout(Context context, SnappiiPage page, int index) {
    List<Control> buttons = page.getControls();
    ExpandableAbsoluteLayout layout = new ExpandableAbsoluteLayout(context);

    // Passing this makes LayoutBuilder call onPreCreated and onViewCreated for each control;
    // formValue must already be set.
    LayoutBuilder.buildLayout(buttons, layout, formValue.getDatasourceItem(), false, sViewFactory, this);

    List<SView> viewsOnPage = layout.getSViews();
    // Replaces this page's entry, which must already exist through addPage or addPageAll,
    // otherwise set throws.
    attachedViews.set(index, viewsOnPage);

    return layout;
  }

  @Override
  public void onBuildStarted() {
  }

  @Override
  public boolean onPreCreated(Control element) {
    // The result is true when the control has no user-type restriction or permits the current
    // user's type.
    return checkButtonOnAllowed(element);
  }

  @Override
  public void onViewCreated(Control control, SView view) {
    // When the form holds no value for this control, the view still receives null and visibility
    // and enabling are left as they are.
    SValue value = formValue.getValueByControlId(control.getControlId());
    if (value != null) {
      view.setVisible(value.isVisible());
      // The value counts as enabled only when its view is both enabled and visible.
      value.setEnabled(view.isViewEnabled() && view.isVisible());
      value.setParentValue(formValue);
    }
    view.setValue(value);

    if (view instanceof SClickable) {
      ((SClickable) view).setSButtonClickListener(sButtonListener);
    }

    // History applies only to FormInput controls whose view supports it.
    if (view instanceof HasInputHistory && control instanceof FormInput) {
      ((HasInputHistory) view).setHistoryEnabled(((FormInput) control).isSaveInputHistory());

      if(((FormInput) control).isSaveInputHistory()) {
        // Track inputs in order to save input history
        InputHistoryManager.setInputHistory(control.getControlId(), (HasInputHistory) view);
      }
    }
  }

  @Override
  public void onBuildFinished() {
  }

  public List<SView> getViewsOnPage(int pageNumber) {
    return attachedViews.size() > pageNumber ? attachedViews.get(pageNumber) : Collections.<SView>emptyList();
  }

  public SFormValue getFormValue() {
    return formValue;
  }

  public void setFormValue(SFormValue currentValue) {
    this.formValue = currentValue;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void setSButtonListener(SButtonListener sButtonListener) {
    this.sButtonListener = sButtonListener;
  }

  protected ViewGroup createScrollableContainer(ViewGroup layout, Context context) {
    ViewGroup scrollView;

    // Framed forms get an InnerScrollView and other forms a LockableScrollView.
    if (isParentInFramedView()) {
      scrollView = new InnerScrollView(context);
    } else {
      scrollView = new LockableScrollView(context);
    }

    // Full width and content height let the page scroll vertically inside the container.
    scrollView.addView(layout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    return scrollView;
  }

  protected abstract FormLayout createFormLayout(SnappiiPage page, Context context, ViewGroup viewGroup, int pageIndex);

  /**
   * onPageCreationStarted fires before anything is built, even when the container has no context;
   * onPageCreated fires only after the view is added and tagged.
   */
  public interface Listener {
    void onPageCreationStarted(BaseFormPageAdapter pagerAdapter, int position);

    void onPageCreated(BaseFormPageAdapter pagerAdapter, int position, View view);
  }

  public static boolean checkButtonOnAllowed(Control element) {
    // Users without user info are checked as the anonymous type.
    String userType = "anonymous";
    if (SnappiiApplication.getInstance().getUserInfo() != null) {
      userType = SnappiiApplication.getInstance().getUserInfo().getUserType();
    }
    UserTypeSettings userTypes = element.getAllowedUserTypes();

    return userTypes == null || userTypes.isTypeAllowed(userType);
  }

  protected boolean isParentInFramedView() {
    // Reads formValue, so it too needs setFormValue first; true only when the form's control is a
    // UniversalForm of the framed-view type.
    Config config = SnappiiApplication.getConfig();
    Control parent = config.getControlById(formValue.getControlId());
    if (parent instanceof UniversalForm) {
      return ((UniversalForm) parent).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW;
    }
    return false;
  }

}
