/*
 * Builds a Giphy grid of GIFs or stickers for a picker popup, with cached results shown first,
 * paged loading while scrolling, long-press preview and tap-to-select. The constructor chooses
 * media type, column count and cache key, then wires an adapter over the shared items list. It
 * starts a cache read and a trending network request. The dataLoaded flag lets network data win
 * whichever arrives first. Reaching the last item while totalCount exceeds items.size() loads the
 * next page behind a null placeholder row. A long press starts a preview popup that follows the
 * finger until touch up.
 */
package com.elrato.messenger.stickersGif;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.elrato.messenger.R;
import com.elrato.messenger.cache.CacheCallback;
import com.elrato.messenger.cache.CacheManager;
import com.elrato.messenger.cache.Result;
import com.elrato.messenger.interfaces.ImageLoadCallback;
import com.elrato.messenger.ui.RecyclerItemClickListener;
import com.elrato.messenger.ui.RoundRelativeLayout;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomGridView {

    public Context context;
    public View rootView;
    /**
     * Set once the network trending result arrives, so a cache result that comes back later does
     * not overwrite fresher data.
     */
    public boolean dataLoaded = false;
    public GifAdapter adapter;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    /**
     * Total result count reported by Giphy pagination; the scroll listener compares it with
     * items.size() to decide whether more pages exist.
     */
    public int totalCount;
    /**
     * Holds Media objects plus one trailing null while a page is loading; touch handlers cast
     * entries to Media, and showPreview ignores the null.
     */
    public List<Object> items;
    public GPHApi api;
    /**
     * Guards loadMore so repeated scroll events fire only one page request until removeLoadingItem
     * clears it.
     */
    public boolean isLoadingMore = false;
    public GlideImageLoader imageLoader;
    public MediaType mediaType;
    public int spanCount;
    /**
     * True between a long press and touch up; only then does dragging over cells swap the preview.
     */
    public boolean previewing = false;

    public PopupWindow popupWindow;
    public ImageView gifImageView;
    public ProgressBar popupProgressBar;
    public CacheManager cacheManager;
    public String cacheKey = "stickers";
    public CustomGridLayoutManager layoutManager;

    public BottomGridView(Context context, boolean isGif, StickerGifPopup popup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = inflater.inflate(R.layout.pm_recycler_view, null);

        this.context = context;
        this.cacheManager = MessengerDatabaseUtils.getInstance().getCacheManagerInstance();

        items = new ArrayList<>();
        if (isGif) {
            spanCount = 3;
            mediaType = MediaType.gif;
            cacheKey = "gif";
        } else {
            spanCount = 4;
            mediaType = MediaType.sticker;
            cacheKey = "stickers";
        }

        // Cell width in pixels by integer division, for example 1080 / 3 = 360 for GIFs or 1080 /
        // 4 = 270 for stickers.
        int width = CommonUtils.getScreenWidth(context) / spanCount;

        setupPopup(isGif);
        imageLoader = new GlideImageLoader(context);
        adapter = new GifAdapter(context, isGif, false, width, items, null);
        setupRecyclerView();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.ItemClickCallbacks() {
            @Override
            public void onItemLongPress(View view, int position) {
                // Guards against touches outside real cells, such as position -1 or a position
                // past the list.
                if ((position < 0) || (position >= items.size())) {
                    return;
                }

                previewing = true;

                Media media = (Media) items.get(position);
                showPreview(media);
            }

            @Override
            public void onItemMovedOver(View view, int position) {

                // Drag-over only acts after a long press has opened a preview.
                if ((position < 0) || (!previewing)) {
                    return;
                }

                if (position >= items.size()) {
                    return;
                }

                Media media = (Media) items.get(position);
                showPreview(media);
            }

            @Override
            public void onTouchUp() {
                // Ends the preview and restores the scrolling that showPreview turned off.
                previewing = false;
                popupWindow.dismiss();
                layoutManager.setScrollEnabled(true);
            }

            @Override
            public void onItemClick(View view, int position) {
                if ((position < 0) || (position >= items.size())) {
                    return;
                }
                Media media = (Media) items.get(position);
                popup.notifyMediaSelected(media);
            }
        }));
        setupScrollListener();
        api = new GPHApiClient(MessengerDatabaseUtils.getGiphyApiKey());
        // The cache read is started before the network request; both complete asynchronously, and
        // dataLoaded decides which result stays.
        loadCachedTrending();
        loadTrending();
    }

    private void setupRecyclerView() {
        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        layoutManager = new CustomGridLayoutManager(context, spanCount);
        // With spanCount 3, a media cell takes 1 span, while a LOADING or NO_RESULT row takes all
        // 3.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Loading and no-result rows take the whole row
                return (adapter.getItemViewType(position) != GifAdapter.NO_RESULT
                        && adapter.getItemViewType(position) != GifAdapter.LOADING)
                        ? 1 : spanCount;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: totalCount 100 and 25 items; when position 24 becomes the last visible
                // one, the flag is set and loadMore runs.
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (totalCount > items.size()) {
                    if (!isLoadingMore) {
                        if (lastVisiblePosition == items.size() - 1) {
                            Logcat.d(BottomGridView.class, "Scroll Condition True");
                            isLoadingMore = true;
                            loadMore();
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the preview popup: a rounded layout holding the image with a progress bar centered
     * over it. GIFs use the message image dimensions, stickers a 100dp square, and both get an
     * extra 15dp.
     */
    private void setupPopup(boolean isGif) {
        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.pm_round_corner_with_shadow));
        gifImageView = new ImageView(context);
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        popupProgressBar = new ProgressBar(context);

        int width;
        int height;

        if (isGif) {
            width = context.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width);
            height = context.getResources().getDimensionPixelSize(R.dimen.conversation_gif_image_height);
        } else {
            width = context.getResources().getDimensionPixelSize(R.dimen.dimen_100dp);
            height = context.getResources().getDimensionPixelSize(R.dimen.dimen_100dp);
        }

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width + context.getResources().getDimensionPixelSize(R.dimen.dimen_15dp),
                height + context.getResources().getDimensionPixelSize(R.dimen.dimen_15dp));

        RelativeLayout.LayoutParams progressLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        progressLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        popupProgressBar.setLayoutParams(progressLp);
        RoundRelativeLayout relativeLayout = new RoundRelativeLayout(context, context.getResources().getDimensionPixelSize(R.dimen.dimen_3dp));
        relativeLayout.setLayoutParams(layoutParams);

        gifImageView.setLayoutParams(layoutParams);

        relativeLayout.addView(gifImageView);
        relativeLayout.addView(popupProgressBar);

        popupWindow.setContentView(relativeLayout);
    }

    /**
     * Wraps the list in a ListMediaResponse so that loadCachedTrending reads back the same type.
     * An empty list is never written, so it cannot replace an earlier cache entry.
     */
    private void saveToCache(List<Media> data) {
        if (data.size() > 0) {
            ListMediaResponse response = new ListMediaResponse();
            response.setData(data);
            cacheManager.putAsync(cacheKey, response, ListMediaResponse.class, null);
        }
    }

    /**
     * Scrolling is turned off so that moving the finger passes over cells instead of scrolling the
     * grid. The spinner hides only on load success and stays visible if the load fails.
     */
    private void showPreview(Media media) {
        if (media == null || media.getImages() == null) {
            return;
        }

        layoutManager.setScrollEnabled(false);
        popupProgressBar.bringToFront();
        popupProgressBar.setVisibility(View.VISIBLE);

        // Uses the fixed-height downsampled rendition's URL and size for the preview.
        imageLoader.loadUrlImageWithCallback(media.getImages().getFixedHeightDownsampled().getGifUrl(), R.color.pm_white,
                media.getImages().getFixedHeightDownsampled().getWidth(), media.getImages().getFixedHeightDownsampled().getHeight(),
                gifImageView, new ImageLoadCallback() {
                    @Override
                    public void onLoadSuccess() {
                        popupProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadFailed() {

                    }
                });

        // The popup is shown once per preview; later calls while it is open only replace the
        // image. Context must be an Activity for the decor-view cast.
        if (!popupWindow.isShowing()) {
            // Centered on the window and raised by 30dp through the negative y offset.
            popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, -context.getResources().getDimensionPixelSize(R.dimen.dimen_30dp));
        }
    }

    /**
     * Dismissal is also possible from outside, for example when the enclosing popup closes.
     */
    public void dismissPreview() {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    private void loadTrending() {
        progressBar.setVisibility(View.VISIBLE);
        // Null offset asks for the first page. On success the list is replaced and written to
        // cache. On failure only the spinner is hidden.
        api.trending(mediaType, null, null, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(@Nullable final ListMediaResponse r, @Nullable final Throwable e) {
                progressBar.setVisibility(View.GONE);
                if (r != null && r.getData() != null) {
                    dataLoaded = true;
                    totalCount = r.getPagination().getTotalCount();
                    saveToCache(r.getData());
                    items.clear();
                    items.addAll(r.getData());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void addLoadingItem() {
        // Posted because loadMore runs inside onScrolled, where RecyclerView does not allow
        // adapter changes. The null also lands after loadMore has read items.size() for its
        // offset.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
            }
        });
    }

    private void loadMore() {
        addLoadingItem();
        // The offset is the current item count, for example 25, so the next page continues after
        // what is shown; the placeholder is not counted yet.
        api.trending(mediaType, null, items.size(), null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(@Nullable final ListMediaResponse r, @Nullable final Throwable e) {
                // Runs before the null check, so the placeholder is removed and isLoadingMore is
                // reset even when the request fails.
                removeLoadingItem();
                if (r != null && r.getData() != null) {
                    totalCount = r.getPagination().getTotalCount();
                    items.addAll(r.getData());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The cached list is applied only if it is non-empty and the network result has not arrived.
     * Cache errors are ignored, leaving the spinner until the network responds.
     */
    private void loadCachedTrending() {
        try {
            cacheManager.getAsync(cacheKey, ListMediaResponse.class, new CacheCallback<ListMediaResponse>() {
                @Override
                public void onResult(Result<ListMediaResponse> result) {
                    if (result.getCachedObject() != null) {
                        List<Media> cachedList = result.getCachedObject().getData();
                        if (cachedList != null && cachedList.size() > 0 && !dataLoaded) {
                            items.clear();
                            items.addAll(cachedList);
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onError(Exception ex) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the last element, which must be the placeholder. The index after removal equals the
     * old last index, for example 26 entries becoming 25 gives index 25.
     */
    private void removeLoadingItem() {
        isLoadingMore = false;
        items.remove(items.size() - 1);
        adapter.notifyItemRemoved(items.size());
    }

    public List<Object> getItems() {
        return items;
    }

    /**
     * Lets the preview freeze vertical scrolling while the list still follows the base manager's
     * own vertical setting.
     */
    public class CustomGridLayoutManager extends GridLayoutManager {
        public boolean scrollEnabled = true;

        public CustomGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        public void setScrollEnabled(boolean flag) {
            this.scrollEnabled = flag;
        }

        @Override
        public boolean canScrollVertically() {
            //Similarly you can customize "canScrollHorizontally()" for managing horizontal scroll
            return scrollEnabled && super.canScrollVertically();
        }
    }
}
