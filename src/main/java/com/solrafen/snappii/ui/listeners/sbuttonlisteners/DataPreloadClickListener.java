/*
 * Preloads data sources for a data preload button by paging every configured source from the
 * server in the background. A tap with no connection only shows a toast. Otherwise the button's
 * in-progress flag is set, the view is disabled, and one paging stream per source is merged.
 * Progress is logged on the main thread. When the merged stream ends or fails, the flag is
 * cleared, the view is re-enabled and a result toast is shown. Subclasses can hook success and
 * progress-state changes.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.Utils;

import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataPreloadClickListener implements Executor {
    public static final String TAG = DataPreloadClickListener.class.getSimpleName();

    protected final DataPreloadButton button;
    protected final SView view;

    public DataPreloadClickListener(DataPreloadButton button, SView view) {
        this.button = button;
        this.view = view;
    }

    @Override
    public void execute() {
        if (!Utils.isConnected()) {
            Toast.makeText(((View) view).getContext(), Utils.getLocalString("noInternetConnection", "No internet connection."), Toast.LENGTH_LONG).show();
        } else {
            loadData();
        }
    }

    private void loadData() {
        // The flag lives on the button, so a second tap, or another listener for the same button,
        // does nothing while a load runs.
        if (button.getInProgress().compareAndSet(false, true)) {
            updateLoadingProgress(true);

            final Map<Integer, ServerSearchConditions> dsFilteredOptions = button.getDsFilteredOptions();

            // One paging stream per source id, merged. Paging runs on the io scheduler, while the
            // subscriber's callbacks, which touch views and toasts, run on the main thread.
            Observable.from(button.getDataSources()).flatMap(new Func1<Integer, Observable<LoadingProgress>>() {
                @Override
                public Observable<LoadingProgress> call(Integer id) {
                    ServerSearchConditions conditions;
                    // Conditions are optional per source; with no map or no entry for this id the
                    // source is loaded unfiltered.
                    conditions = dsFilteredOptions == null ? null : dsFilteredOptions.get(id);

                    return Observable.create(new LoadingProgressSubscribe(id, conditions));
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<LoadingProgress>() {
                @Override
                public void onCompleted() {
                    Log.d(TAG, "DS preloading complete");
                    onSuccessLoading();
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                    onErrorLoading();
                }

                @Override
                public void onNext(LoadingProgress progress) {
                    Log.d(TAG, "From DS:" + progress.dsId + " loaded:" + progress.loaded + " of:" + progress.total);
                }
            });
        }
    }

    protected void onSuccessLoading() {
        updateLoadingProgressAndState(false);
        Toast.makeText(((View) view).getContext(),
                Utils.getLocalString("dataPreloadFinished", "Data loading has been successfully finished."),
                Toast.LENGTH_LONG).show();
    }

    private void onErrorLoading() {
        updateLoadingProgressAndState(false);
        Toast.makeText(((View) view).getContext(),
                Utils.getLocalString("error_app_internal", "Error."),
                Toast.LENGTH_LONG).show();
    }

    private void updateLoadingProgressAndState(boolean toState) {
        button.getInProgress().set(toState);
        updateLoadingProgress(toState);
    }

    protected void updateLoadingProgress(boolean toState) {
        view.setViewEnabled(!toState);
    }

    private static class LoadingProgressSubscribe implements Observable.OnSubscribe<LoadingProgress> {
        private final int datasourceId;
        private final ServerSearchConditions serverSearchConditions;

        public LoadingProgressSubscribe(int datasourceId, ServerSearchConditions serverSearchConditions) {
            this.datasourceId = datasourceId;
            this.serverSearchConditions = serverSearchConditions;
        }

        @Override
        public void call(Subscriber<? super LoadingProgress> subscriber) {
            subscriber.onStart();

            boolean isLoaded = false;
            int currentLoaded = 0;
            int currentPage = 0;

            SelectDataQuery query = new SelectDataQuery();
            // Both flags are off so each page is fetched from the data source rather than served
            // from cached data.
            query.setAllowSelectFromCache(false);
            query.setDataSourceId(datasourceId);
            query.setCanBePerformedOnCachedData(false);

            if (serverSearchConditions != null) {
                // Filters are applied once; the loop below only changes page size and start.
                serverSearchConditions.assignToQuery(null, query);
            }

            LoadingProgress loadingProgress = new LoadingProgress();
            // One progress object is reused and updated in place for every page emitted.
            loadingProgress.dsId = datasourceId;

            while (!isLoaded) {
                // Stops paging early once the subscriber has gone away.
                if (subscriber.isUnsubscribed()) {
                    break;
                }

                // Pages of 1000 with a start that advances by one per page. For a total of 2500:
                // after the first page loaded is 1000 and start becomes 1, after the second 2000
                // and 2, and after the third 2500, which reaches the total and ends the loop.
                query.setPageSize(1000);
                query.setStart(currentPage);

                try {
                    DataSourceSelectResult dataSourceSelectResult = DataSourceManager.getInstance().selectSync(query);

                    currentLoaded += dataSourceSelectResult.getItems().size();
                    int total = dataSourceSelectResult.getTotal();

                    if (currentLoaded >= total) {
                        isLoaded = true;
                    } else {
                        currentPage++;
                    }

                    loadingProgress.loaded = currentLoaded;
                    loadingProgress.total = total;
                    subscriber.onNext(loadingProgress);
                } catch (Exception e) {
                    // Any failure from the select ends paging for this source and is passed on as
                    // an error.
                    subscriber.onError(e);
                    isLoaded = true;
                }
            }

            subscriber.onCompleted();
        }
    }

    /**
     * Snapshot of one source's progress: its id, the items loaded so far and the server's reported
     * total.
     */
    public static class LoadingProgress {
        public int dsId;
        public int loaded;
        public int total;
    }
}
