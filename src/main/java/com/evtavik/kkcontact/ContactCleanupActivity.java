/*
 * Shows the contacts found by a background duplicate search and lets the user run a cleanup action
 * on each one. onCreate finds the views and calls init, which binds an adapter over the shared
 * cleanupBeans list and builds a DuplicatedContactAsync. Its callbacks move the progress bar and,
 * when the search ends, fill the list and hide the loading page. The search starts 500 ms later,
 * but only if back() has not cleared the task in the meantime. Each row's button runs that bean's
 * cleanup operation; when it reports back, the bean leaves the list and the contact-list-changed
 * flag is set.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtavik.kkcontact.model.CleanupContactBean;
import com.evtavik.kkcontact.services.DuplicatedContactAsync;
import com.evtavik.kkcontact.util.Constants;
import com.evtavik.kkcontact.view.EmptyLinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactCleanupActivity extends Activity {

    private ArrayAdapter adapter;
    /**
     * Set to null by back(), which is how the delayed start in init learns that the screen was
     * left.
     */
    DuplicatedContactAsync asyncQueryHandler;
    /**
     * The adapter is built over this same list, so filling it in finished() and calling
     * notifyDataSetChanged is enough to show the results.
     */
    private List<CleanupContactBean> cleanupBeans;
    private ListView cleanupListView;
    private View loadingPage;
    private ProgressBar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_cleanup);
        cleanupBeans = new ArrayList<CleanupContactBean>();
        cleanupListView = (ListView) findViewById(R.id.cleanup_contacts);
        loadingPage = findViewById(R.id.loading_page);
        progressbar = ((ProgressBar) findViewById(R.id.contact_lookup_processbar));
        init();
    }

    /**
     * Called with a null view from onBackPressed, so the view argument must not be used.
     * Cancelling and then nulling the field stops both a running search and one still waiting for
     * its delayed start.
     */
    public void back(View view) {
        if ((asyncQueryHandler != null) && !asyncQueryHandler.isCancelled()) {
            asyncQueryHandler.cancel(true);
            asyncQueryHandler = null;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through the same cancel path as the on-screen back button.
        back(null);
    }

    private void init() {
        adapter = new CleanupListViewAdapter(this, cleanupBeans);
        cleanupListView.setAdapter(adapter);
        // start a separate task and do async contact query operation
        this.asyncQueryHandler = new DuplicatedContactAsync(
                getContentResolver(),
                new DuplicatedContactAsync.FinderProgressHandler() {
                    @Override
                    public void updateProgress(int progress) {
                        progressbar.setProgress(progress);
                    }

                    @Override
                    public void finished(
                            Collection cleanbeans) {
                        // The list is shown and refreshed first, and only then is the loading page
                        // hidden, so the results replace the spinner.
                        cleanupBeans.addAll(cleanbeans);
                        cleanupListView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        loadingPage.setVisibility(View.GONE);
                    }
                });

        // start the query after a short delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // the query is dropped when the user left the screen meanwhile
                if (asyncQueryHandler != null) {
                    asyncQueryHandler.execute();
                }

            }

        }, 500);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    class DuplicatedCleanUpItemHolder {
        CleanupContactBean contactItem;
        TextView displayText;
    }

    class CleanUpListItemHolder {
        TextView itemInfo;
        // The information inside this contact.
        ViewGroup cleanupContactInfoList;
        TextView typeLabel;
        Button operateBtn;

        CleanupContactBean bean;

    }

    private class CleanupListViewAdapter extends ArrayAdapter<CleanupContactBean> {

        private List beans;

        public CleanupListViewAdapter(Context context, List beans) {
            super(context, 0, beans);
            this.beans = beans;

        }

        public List getBeans() {
            return beans;
        }

        @Override
        public int getCount() {
            // Reports at least one row so that an empty result still draws the placeholder
            // message. For example, 0 beans gives 1 row and 3 beans give 3 rows.
            int beansize = super.getCount();
            if (beansize == 0) {
                beansize = 1;
            }
            return beansize;
        }

        /**
         * Uses the real count from super, because getCount is inflated to 1 when the list is
         * empty.
         */
        public boolean isEmptyBeans() {
            return super.getCount() == 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            View currentView = convertView;
            // A recycled view is reused only if it matches the current mode: an EmptyLinearLayout
            // while the list is empty, and an inflated item row otherwise. On a mismatch it is
            // dropped and rebuilt.
            if (currentView != null) {
                if (isEmptyBeans() && !(currentView instanceof EmptyLinearLayout)) {
                    currentView = null;
                } else if (!isEmptyBeans() && (currentView instanceof EmptyLinearLayout)) {
                    currentView = null;
                }
            }
            if (isEmptyBeans()) {
                if (currentView == null) {
                    // The placeholder is built in code, with a single label, rather than inflated
                    // from a layout.
                    currentView = new EmptyLinearLayout(
                            ContactCleanupActivity.this);

                    TextView textView = new TextView(getContext());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(2, 10, 0, 10);

                    textView.setLayoutParams(layoutParams);
                    textView
                            .setText(getResources()
                                    .getString(
                                            R.string.contact_clean_up_empty_label));

                    ((ViewGroup) currentView).addView(textView);
                }
            } else {
                CleanUpListItemHolder itemHolder;

                if (currentView == null) {
                    currentView = LayoutInflater.from(getContext()).inflate(
                            R.layout.list_clean_up_item, null);
                    final ViewGroup duplicatedContactListView = (ViewGroup) currentView
                            .findViewById(R.id.cleanup_contact_items);
                    itemHolder = new CleanUpListItemHolder();
                    // The holder is stored in the tag so a recycled row can skip the findViewById
                    // lookups.
                    currentView.setTag(itemHolder);
                    itemHolder.itemInfo = (TextView) currentView
                            .findViewById(R.id.cleanup_item_info_label);
                    itemHolder.cleanupContactInfoList = duplicatedContactListView;
                    itemHolder.typeLabel = (TextView) currentView
                            .findViewById(R.id.cleanup_item_type_label);
                    itemHolder.operateBtn = (Button) currentView
                            .findViewById(R.id.cleanup_operate_btn);
                    itemHolder.operateBtn
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    final CleanupContactBean bean = (CleanupContactBean) v
                                            .getTag();
                                    bean.cleanupOperation(getContext(),
                                            new Handler() {

                                                @Override
                                                public void handleMessage(
                                                        Message msg) {
                                                    // Removes the bean from the list the adapter wraps
                                                    // and redraws the list. If it was the last bean,
                                                    // getCount falls back to the placeholder row.
                                                    getBeans().remove(bean);
                                                    notifyDataSetChanged();
                                                    Constants
                                                            .setContactListChanged(true);
                                                }

                                            });

                                }
                            });

                } else {
                    itemHolder = (CleanUpListItemHolder) currentView.getTag();
                }

                // Only reached when the list is not empty, so the position maps to a real bean.
                CleanupContactBean bean = getItem(position);

                itemHolder.bean = bean;
                itemHolder.typeLabel.setText(bean
                        .getTypeDescription(getContext()));
                itemHolder.operateBtn.setText(bean.getOperateDesc(getContext()));
                itemHolder.operateBtn.setTag(bean);

                // The bean fills in the info label and the contact detail group itself, so how a
                // row is laid out depends on its bean type.
                bean.configBeanInfo(getContext(), itemHolder.itemInfo);

                bean.configCleanContactInfoListView(getContext(),
                        itemHolder.cleanupContactInfoList);

            }

            return currentView;
        }

    }

}
