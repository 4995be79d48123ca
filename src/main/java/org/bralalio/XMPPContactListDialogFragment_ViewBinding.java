/*
 * Connects an XMPPContactListDialogFragment to its layout. The constructor finds the cancel
 * button, OK button and contact list in the source view and stores them in the fragment's fields.
 * It also routes clicks on the two buttons to clickCancelButton and clickOkButton. unbind clears
 * all of this and can run only once per binding.
 */
package org.bralalio;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class XMPPContactListDialogFragment_ViewBinding<T extends XMPPContactListDialogFragment> implements Unbinder {
  protected T target;

  /**
   * The cancel view is kept here so unbind can remove its click listener after the fragment's
   * field has been cleared.
   */
  private View view2131624485;

  private View view2131624508;

  @UiThread
  public XMPPContactListDialogFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with the given description when the id is absent. A layout missing
    // any of the three views therefore fails at bind time.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'mCancelButton' and method 'clickCancelButton'");
    target.mCancelButton = Utils.castView(view, R.id.btn_cancel, "field 'mCancelButton'", TextView.class);
    view2131624485 = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCancelButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'mOkButton' and method 'clickOkButton'");
    target.mOkButton = Utils.castView(view, R.id.btn_ok, "field 'mOkButton'", TextView.class);
    view2131624508 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickOkButton();
      }
    });
    target.mContactListView = Utils.findRequiredViewAsType(source, R.id.list_contacts, "field 'mContactListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one sets target to null at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mCancelButton = null;
    target.mOkButton = null;
    target.mContactListView = null;

    view2131624485.setOnClickListener(null);
    view2131624485 = null;
    view2131624508.setOnClickListener(null);
    view2131624508 = null;

    this.target = null;
  }
}
