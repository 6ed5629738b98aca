/*
 * Shows a bottom panel over the soft keyboard in one of two modes chosen at construction: a
 * sticker and GIF picker, or a voice clip recorder. In picker mode, two grids sit in a pager that
 * cannot be swiped and is switched by tabs. Giphy search results go into the shared mediaItems
 * list, which an outside RecyclerView shows, and more pages load as that list is scrolled to its
 * end. In recorder mode, one mic button steps through idle, recording and playback, and delete or
 * send returns the panel to idle. A global layout listener measures the keyboard, sizes the popup
 * to match it and performs any show that was deferred, so observeKeyboard must be called before a
 * deferred show can happen.
 */
package com.elrato.messenger.stickersGif;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.OnAudioSendListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.interfaces.OnMediaSelectedListener;
import com.elrato.messenger.interfaces.SearchListener;
import com.elrato.messenger.ui.CircularUpdateProgressbar;
import com.elrato.messenger.ui.CustomViewPager;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StickerGifPopup extends PopupWindow implements View.OnClickListener {
    /**
     * Smallest hidden height, in pixels, that counts as an open keyboard. A smaller difference,
     * such as an inset from a navigation bar, is treated as keyboard hidden.
     */
    private static final int KEYBOARD_MIN_HEIGHT = 100;
    public Context context;
    public int keyboardHeight = 0;
    /**
     * Total result count reported by the last search response. The scroll listener loads another
     * page only while this is larger than the number of loaded items. Zero stops paging.
     */
    public int totalCount;
    public PagerAdapter pagerAdapter;
    /**
     * Set when showWhenReady runs before the keyboard is up. The layout listener in
     * observeKeyboard shows the panel and clears this flag once it sees the keyboard.
     */
    public boolean pendingShow = false;
    public View anchorView;
    public ImageView searchButton, stickerTab, gifTab;
    /**
     * List shared between the search callbacks and the grid adapter. A null entry marks a loading
     * placeholder, and the string "no_result" marks an empty search.
     */
    public List<Object> mediaItems;
    public GifAdapter gridAdapter;
    public GPHApi giphyApi;
    public MediaType mediaType;
    public String searchQuery;
    public boolean keyboardVisible = false;
    public SearchListener searchListener;
    public BottomGridView stickerGrid;
    public BottomGridView gifGrid;
    public KeyboardListener keyboardListener;
    public OnMediaSelectedListener mediaSelectionListener;
    public OnAudioSendListener sendListener;
    public boolean loadingMore = false;
    public RecyclerView recyclerView;
    /**
     * Replaced by a fresh recorder at each start of recording, and set to null once stopRecording
     * has released it.
     */
    public MediaRecorder recorder = new MediaRecorder();
    /**
     * Path of the temp file for the current clip. setRecordingUi clears it to an empty string, so
     * it must be read before any reset.
     */
    public String recordPath;
    public ImageView micButton;
    public ImageView deleteButton;
    public ImageView sendButton;
    public boolean recorderMode = false;
    public boolean recording = false;
    public CircularUpdateProgressbar progressBar;
    public MediaPlayer mediaPlayer;
    public CustomViewPager viewPager;
    public TextView recordText;
    public Chronometer timer;

    public StickerGifPopup(Context context, View anchorView, boolean recorder, RecyclerView recyclerView) {
        super(context);
        this.context = context;
        this.anchorView = anchorView;
        this.recyclerView = recyclerView;
        // Recorder mode inflates only the recorder views, and keyboard mode only the picker views,
        // so fields that belong to the other mode stay null.
        recorderMode = recorder;

        setBackgroundDrawable(null);

        if (recorder) {
            setContentView(createRecorderView());
        } else {
            // The grids are built before createKeyboardView because the pager adapter created
            // there takes both of them as its pages.
            stickerGrid = new BottomGridView(this.context, false, this);
            gifGrid = new BottomGridView(this.context, true, this);
            View view = createKeyboardView();
            setContentView(view);
            giphyApi = new GPHApiClient(MessengerDatabaseUtils.getGiphyApiKey());
            mediaItems = new ArrayList<>();
            // This needs the RecyclerView given to the constructor, and it only runs in picker
            // mode.
            setupScrollListener();
        }

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setTouchable(true);
        // Only the picker panel is outside-touchable. The recorder panel keeps outside touches
        // away while a clip is in progress.
        setOutsideTouchable(!recorder);

        int popupWidth = WindowManager.LayoutParams.MATCH_PARENT;
        // This starting height comes from a resource. Once observeKeyboard measures the real
        // keyboard, the popup is resized to that height.
        int popupHeight = (int) this.context.getResources().getDimension(R.dimen.keyboard_height);
        setPopupSize(popupWidth, popupHeight);
    }

    private void setMicBackground(int solidColor, int cornerColor) {
        // The mic background must be a GradientDrawable, or this cast throws. mutate() keeps the
        // color changes on this view, so other views that use the same drawable resource keep
        // their look.
        GradientDrawable shape = (GradientDrawable) micButton.getBackground();
        shape.mutate();

        shape.setColor(ContextCompat.getColor(context, solidColor));

        int strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.dimen_1dp);
        shape.setStroke(strokeWidth, ContextCompat.getColor(context, cornerColor));
    }

    private void setPopupSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    private void setPlaybackUi(boolean playing) {
        // Passing false only hides the delete and send buttons. Passing true also switches the mic
        // to a play icon, freezes the timer at the recorded length and shows an empty progress
        // ring.
        this.deleteButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        this.sendButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        if (!playing) {
            return;
        }
        this.micButton.setImageResource(R.drawable.pm_ic_play_arrow);
        this.micButton.setColorFilter(ContextCompat.getColor(context, R.color.themeButtonColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
        this.timer.stop();
        setMicBackground(R.color.pm_grey_light, R.color.pm_grey_light);
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    private void setPlayPauseIcon(boolean pausedState) {
        this.micButton.setImageResource(pausedState ? R.drawable.pm_ic_play_arrow : R.drawable.pm_ic_pause);
        this.micButton.setColorFilter(ContextCompat.getColor(context, R.color.themeButtonColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
    }

    private void setTabSelected(boolean gifSelected) {
        // The selected tab takes the theme tint and the other tab the dark tint. For example,
        // gifSelected true tints the GIF tab with the theme color and the sticker tab dark.
        int stickerTint = gifSelected ? R.color.pm_dark_color : R.color.themeButtonColor;
        int gifTint = gifSelected ? R.color.themeButtonColor : R.color.pm_dark_color;
        stickerTab.setColorFilter(ContextCompat.getColor(context, stickerTint), android.graphics.PorterDuff.Mode.SRC_ATOP);
        gifTab.setColorFilter(ContextCompat.getColor(context, gifTint), android.graphics.PorterDuff.Mode.SRC_ATOP);
    }

    private void setRecordingUi(boolean recording) {
        // When idle, the timer is INVISIBLE rather than GONE. onClick reads timer.isShown() to
        // tell idle apart from recording or playback.
        this.timer.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
        this.recordText.setText(recording ? context.getResources().getString(R.string.pm_tap_to_stop) : context.getResources().getString(R.string.pm_tap_to_record));
        this.progressBar.setVisibility(View.GONE);
        int newIcon = recording ? R.drawable.pm_ic_stop : R.drawable.pm_ic_mic;
        int newColorTint = R.color.pm_grey;
        if (recording) {
            newColorTint = R.color.themeButtonColor;
        } else {
            // The idle state also hides the playback buttons and stops the timer. Both states hide
            // the progress ring and clear recordPath.
            setPlaybackUi(false);
            this.timer.stop();
        }

        setMicBackground(R.color.pm_white, newColorTint);

        this.micButton.setImageResource(newIcon);
        this.micButton.setColorFilter(ContextCompat.getColor(context, newColorTint), android.graphics.PorterDuff.Mode.SRC_ATOP);
        this.recordPath = "";
    }

    private View createKeyboardView() {
        final View layout;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            layout = inflater.inflate(R.layout.pm_bottom_view_on_keyboard, null, false);

            viewPager = layout.findViewById(R.id.view_pager);
            // With paging disabled, only the tab clicks change pages. The offscreen limit of 2
            // keeps both grid pages attached.
            viewPager.setPagingEnabled(false);
            viewPager.setOffscreenPageLimit(2);
            pagerAdapter = new GridPagerAdapter(Arrays.asList(stickerGrid, gifGrid));
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(0);
            AppBarLayout appBarLayout = layout.findViewById(R.id.app_bar);
            // The app bar must sit in a CoordinatorLayout for this cast to work. The custom
            // behavior is then attached to it.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            layoutParams.setBehavior(new BottomAppBarBehavior());

            searchButton = layout.findViewById(R.id.search);
            stickerTab = layout.findViewById(R.id.sticker_tab);
            gifTab = layout.findViewById(R.id.gif_tab);
            searchButton.setOnClickListener(this);
            stickerTab.setOnClickListener(this);
            gifTab.setOnClickListener(this);
            searchButton.setColorFilter(ContextCompat.getColor(context, R.color.pm_dark_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
            // The panel opens on the sticker tab, which matches setCurrentItem(0) above.
            setTabSelected(false);

        } else {
            // With no inflater service, this returns null and the panel has no content.
            layout = null;
        }

        return layout;
    }

    private View createRecorderView() {
        final View view;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            view = inflater.inflate(R.layout.pm_bottom_recorder_view, null, false);

            progressBar = view.findViewById(R.id.circularProgress);
            timer = view.findViewById(R.id.timer);
            recordText = view.findViewById(R.id.tvRecord);
            micButton = view.findViewById(R.id.mic);
            deleteButton = view.findViewById(R.id.delete);
            sendButton = view.findViewById(R.id.send);
            micButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            sendButton.setOnClickListener(this);
            // The recorder starts idle, with the timer hidden, the mic icon shown and the delete
            // and send buttons hidden.
            setRecordingUi(false);
            setPlaybackUi(false);
        } else {
            view = null;
        }

        return view;
    }

    private void startTimer() {
        this.timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // The tick handler formats elapsed time as mm:ss, switching to hh:mm:ss from one
                // hour on. For example, 65000 ms gives "01:05", and 3725000 ms gives 1 hour, 2
                // minutes and 5 seconds, shown as "01:02:05".
                long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                int hours = (int) (elapsedMillis / (1000 * 60 * 60));
                int minutes = (int) (elapsedMillis - (hours * 1000 * 60 * 60)) / (1000 * 60);
                int seconds = (int) ((elapsedMillis - (hours * 1000 * 60 * 60) - (minutes * 1000 * 60)) / 1000);
                chronometer.setText(hours == 0 ? (((minutes < 10) ? "0" + minutes : minutes) + ":" + ((seconds < 10) ? "0" + seconds : seconds))
                        : (((hours < 10) ? "0" + hours : hours) + ":" + ((minutes < 10) ? "0" + minutes : minutes) + ":" + ((seconds < 10) ? "0" + seconds : seconds)));
            }
        });
        this.timer.setText("00:00");
        // The base is set to the current time so that elapsed time counts from this tap. onClick
        // later reads the same base to reject clips of two seconds or less.
        this.timer.setBase(SystemClock.elapsedRealtime());
        this.timer.start();
        // Recording starts after the timer, so the timer is already running even if the recorder
        // fails. In that case, startRecording resets the panel to idle.
        startRecording();
    }

    private void startRecording() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timeStamp = sdf.format(new Date());
            File cacheDir = context.getCacheDir();
            // The name gets a timestamp prefix, and createTempFile adds a unique suffix in the app
            // cache directory. The data is written as AAC in an MPEG-4 container, whatever the
            // extension says.
            recordPath = File.createTempFile("Record-" + timeStamp, ".mp3", cacheDir).getAbsolutePath();

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(256000);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);

            recorder.setOutputFile(recordPath);

            // The source, format, encoder and output must all be set before prepare(), and start()
            // only runs after prepare() succeeds.
            recorder.prepare();
            recorder.start();
            // Set only after start() succeeds; on any exception recording stays false, so
            // stopRecording does nothing, and the panel returns to idle.
            recording = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Failing to create the file, prepare or start returns the UI to idle and releases any
            // player.
            resetPlayback();
        }
    }

    private void stopRecording() {
        // Returns without doing anything when nothing is recording, so dismiss and the short-clip
        // path can call it at any time.
        if (recorder == null || !recording) {
            return;
        }
        try {
            // The flag is cleared before stop(), so a failed stop also leaves the popup not
            // recording.
            recording = false;
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
            // A stop that fails (a very short clip) still frees the microphone.
            recorder.release();
            recorder = null;
        }
    }

    private void startPlayback() {
        // A player is created only when none exists. After a clip completes, the player is kept,
        // and the next tap resumes it through onClick instead of coming back here.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.setDataSource(recordPath);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    progressBar.setVisibility(View.VISIBLE);
                    // The progress ring fills to 100 over the clip's duration in milliseconds, so
                    // it ends together with playback.
                    progressBar.animateProgress(100, mp.getDuration());
                    setPlayPauseIcon(false);
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion, the icon is reset to play and the ring to 0. The player stays
                    // non-null, so the next mic tap restarts it with start().
                    setPlayPauseIcon(true);
                    progressBar.stopProgress();
                    progressBar.setProgress(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A clip that cannot be read leaves no unprepared player for the next tap.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private int computeScreenHeight() {
        // From API 17 on, this uses the default display's height in pixels. Older versions use the
        // height of the anchor's root view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            return displayMetrics.heightPixels;
        }

        return this.anchorView.getRootView().getHeight();
    }

    /**
     * Loads the next page of results when the list is scrolled to its last item
     */
    private void setupScrollListener() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast assumes the RecyclerView uses a LinearLayoutManager. The helper methods
                // read the same fields as this popup.
                int lastVisibleItemIndex = ((LinearLayoutManager) getRecyclerView(StickerGifPopup.this).getLayoutManager()).findLastVisibleItemPosition();
                // Another page is requested only when the server has more results, no page request
                // is pending, and the last loaded item is visible. For example, with totalCount
                // 120 and 25 items, reaching position 24 triggers a load.
                if (totalCount > getMediaItems(StickerGifPopup.this).size() && !isLoadingMore(StickerGifPopup.this) && lastVisibleItemIndex == getMediaItems(StickerGifPopup.this).size() - 1) {
                    Logcat.d(StickerGifPopup.class, "Scroll Condition True");
                    // The flag is set before the request, so later scroll events skip loading
                    // until removeLoadingItem clears it.
                    loadingMore = true;
                    loadMore(StickerGifPopup.this);
                }
            }
        });
    }

    /**
     * Load more results when the user scrolls to the bottom of the results list
     */
    private void loadMoreResults() {
        addLoadingItem();
        // The offset is the loaded count, read when the request is made; the placeholder is only
        // added later, by the posted runnable.
        giphyApi.search(searchQuery, mediaType, null, mediaItems.size(), null, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(ListMediaResponse listMediaResponse, Throwable throwable) {
                // The last entry is removed first, whatever the outcome, which also clears
                // loadingMore. Results are appended only when the response has data.
                hideLoadingIndicator(StickerGifPopup.this);
                if (listMediaResponse != null && listMediaResponse.getData() != null) {
                    // The total is refreshed from each page's pagination, so the scroll check uses
                    // the latest count from the server.
                    totalCount = listMediaResponse.getPagination().getTotalCount();
                    getMediaItems(StickerGifPopup.this).addAll(listMediaResponse.getData());
                    getGridAdapter(StickerGifPopup.this).notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Adds a loading placeholder item at the end of the results list
     */
    private void addLoadingItem() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The null entry is the placeholder that the adapter shows while loading. It is
                // posted to the list's thread, so it lands at the end after any work already
                // queued there.
                mediaItems.add(null);
                gridAdapter.notifyItemInserted(mediaItems.size() - 1);
            }
        });
    }

    /**
     * Hide the loading indicator once the results have finished loading
     */
    private void removeLoadingItem() {
        loadingMore = false;
        // Drops the last entry whatever it is, and tells the adapter about the position it held.
        // For example, with 26 entries, index 25 is removed and 25 is passed to notifyItemRemoved.
        mediaItems.remove(mediaItems.size() - 1);
        gridAdapter.notifyItemRemoved(mediaItems.size());
    }

    /**
     * Shows the keyboard view
     */
    public void showAtBottom() {
        // Each time the recorder panel is shown, it goes back to idle. The null check skips this
        // when the recorder views were never inflated.
        if (recorderMode && deleteButton != null) {
            setRecordingUi(false);
        }
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Notifies listeners a media item was selected
     *
     * @param media The Media item that was selected
     */
    public void notifyMediaSelected(Media media) {
        if (mediaSelectionListener != null && media != null) {
            mediaSelectionListener.onMediaSelected(media);
        }
    }

    /**
     * Sets the listener that wants to be notified when media content is selected.
     *
     * @param mediaSelectionListener The listener
     */
    public void setMediaSelectionListener(OnMediaSelectedListener mediaSelectionListener) {
        this.mediaSelectionListener = mediaSelectionListener;
    }

    /**
     * Sets the listener that wants to be notified when voice clip is to be sent.
     *
     * @param sendListener The listener
     */
    public void setSendListener(OnAudioSendListener sendListener) {
        this.sendListener = sendListener;
    }

    /**
     * Used to set a click listener on the in-app search icon
     *
     * @param searchListener Callback to attach to on the search icon click event
     */
    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Sets the listener notified when the virtual keyboard is shown or hidden
     *
     * @param listener Callback to attach to keyboard listeners
     */
    public void setKeyboardListener(KeyboardListener listener) {
        this.keyboardListener = listener;
    }

    /**
     * Perform a search on the given search term
     *
     * @param text the search string to use
     */
    public void search(final String text) {
        // Null or empty text is ignored, and the current results and query stay unchanged.
        if (text != null && !text.isEmpty()) {
            mediaItems.clear();
            // A single null entry makes the grid show a loading placeholder while the first page
            // is requested.
            mediaItems.add(null);
            gridAdapter.notifyDataSetChanged();
            // The count is zeroed and the query stored so that scrolling cannot page in more
            // results until this response arrives. loadMoreResults reuses the stored query and
            // type.
            totalCount = 0;
            searchQuery = text;
            // A null offset requests the first page. Later pages pass the number of loaded items
            // as the offset.
            giphyApi.search(text, mediaType, null, null, null, null, new CompletionHandler<ListMediaResponse>() {
                @Override
                public void onComplete(ListMediaResponse listMediaResponse, Throwable throwable) {
                    // The placeholder is replaced by the results. An empty or failed response
                    // leaves a single "no_result" marker and totalCount at 0.
                    mediaItems.clear();
                    if (listMediaResponse != null && listMediaResponse.getData() != null && !listMediaResponse.getData().isEmpty()) {
                        totalCount = listMediaResponse.getPagination().getTotalCount();
                        mediaItems.addAll(listMediaResponse.getData());
                    } else {
                        mediaItems.add("no_result");
                    }
                    gridAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Select a tab
     *
     * @param gif true to select the gif tab, false to select the sticker tab
     */
    public void selectTab(boolean gif) {
        setTabSelected(gif);
        // Page index 0 is the sticker grid and index 1 is the GIF grid, in the order given to the
        // pager adapter.
        viewPager.setCurrentItem(gif ? 1 : 0);
    }

    /**
     * Opens the keyboard on the given field and shows the panel on the chosen tab once it is up
     */
    public void showPanel(Context context, View editText, boolean gif) {
        selectTab(gif);
        // The field gets focus before the soft keyboard is asked for, so the input method has a
        // target. The panel is shown now if the keyboard is already up, and otherwise later.
        editText.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        showWhenReady();
    }

    /**
     * Show the keyboard panel once the keyboard has fully shown
     */
    public void showWhenReady() {
        // keyboardVisible is only updated by the listener in observeKeyboard, so without that call
        // this always defers.
        if (isKeyboardVisible()) {
            showAtBottom();
        } else {
            pendingShow = true;
        }
    }

    public boolean isKeyboardVisible() {
        return this.keyboardVisible;
    }

    /**
     * Used to handle when the virtual keyboard is shown/hidden
     */
    public void observeKeyboard() {
        anchorView.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        StickerGifPopup.this.anchorView.getWindowVisibleDisplayFrame(rect);
                        int screenHeight = computeScreenHeight();
                        // Height hidden by the keyboard, not counting the status bar
                        int diff = (screenHeight - (rect.bottom - rect.top));
                        // The status bar height is looked up by resource name from the platform.
                        // If it is not found, the identifier is 0 and nothing is subtracted.
                        int resourceId = StickerGifPopup.this.context.getResources()
                                .getIdentifier("status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            diff -= StickerGifPopup.this.context.getResources()
                                    .getDimensionPixelSize(resourceId);
                        }

                        if (diff > KEYBOARD_MIN_HEIGHT) {
                            keyboardHeight = diff;
                            // The popup is resized on every layout pass that finds the keyboard
                            // open, so it follows changes in keyboard height.
                            resizePopup(StickerGifPopup.this, WindowManager.LayoutParams.MATCH_PARENT, getKeyboardHeight(StickerGifPopup.this));

                            // onKeyboardShown fires only on the change from hidden to shown.
                            // onKeyboardHidden below fires on each layout pass while the keyboard
                            // is hidden.
                            if (!isKeyboardOpen(StickerGifPopup.this) && getKeyboardListener(StickerGifPopup.this) != null) {
                                getKeyboardListener(StickerGifPopup.this).onKeyboardShown(getKeyboardHeight(StickerGifPopup.this));
                            }
                            keyboardVisible = true;
                            if (isPendingShow(StickerGifPopup.this)) {
                                showAtBottom();
                                // The deferred show is used up once, so later layout passes do not
                                // show the panel again.
                                pendingShow = false;
                            }
                        } else {
                            keyboardVisible = false;
                            if (getKeyboardListener(StickerGifPopup.this) != null) {
                                getKeyboardListener(StickerGifPopup.this).onKeyboardHidden();
                            }
                        }
                    }
                });
    }

    /**
     * Dismiss the keyboard panel. Also calls the super method to dismiss the PopupWindow overlay.
     */
    @Override
    public void dismiss() {
        // The window is dismissed first. Then a playing clip is stopped and released, and any
        // recording is stopped. A paused player is left as it is.
        super.dismiss();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopRecording();
        // The grids exist only in picker mode, so previews are closed only there.
        if (this.stickerGrid != null && this.gifGrid != null) {
            this.stickerGrid.dismissPreview();
            this.gifGrid.dismissPreview();
        }
    }

    /**
     * Shows the stickers or gifs already loaded for the current tab in the results list.
     */
    public void populateGrid() {
        // Zeroing the count turns off paging for these locally held items until a search sets a
        // new total.
        totalCount = 0;
        List<Object> items;
        boolean gif;
        // The current pager page sets both the search media type and which grid's items are shown.
        if (viewPager.getCurrentItem() == 0) {
            mediaType = MediaType.sticker;
            items = stickerGrid.getItems();
            gif = false;
        } else {
            mediaType = MediaType.gif;
            items = gifGrid.getItems();
            gif = true;
        }
        mediaItems.clear();
        mediaItems.addAll(items);
        // Each row is a quarter of the screen width high. For example, a 1080-pixel-wide screen
        // gives a height of 270.
        int height = CommonUtils.getScreenWidth(context) / 4;
        recyclerView.getLayoutParams().height = height;
        recyclerView.bringToFront();
        recyclerView.setVisibility(View.VISIBLE);
        gridAdapter = new GifAdapter(context, gif, true, height, mediaItems, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions past the end are ignored, and a null placeholder entry is not passed
                // to the listener.
                if (position < getMediaItems(StickerGifPopup.this).size()) {
                    Media media = (Media) getMediaItems(StickerGifPopup.this).get(position);
                    if (media != null && getMediaSelectionListener(StickerGifPopup.this) != null) {
                        getMediaSelectionListener(StickerGifPopup.this).onMediaSelected(media);
                    }
                }
            }
        });
        recyclerView.setAdapter(gridAdapter);
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.search) {
            // The grid is filled only when a search listener is set.
            if (searchListener != null) {
                searchListener.onSearchClicked();
                populateGrid();
            }
        } else if (id == R.id.sticker_tab) {
            setTabSelected(false);
            viewPager.setCurrentItem(0);
        } else if (id == R.id.gif_tab) {
            setTabSelected(true);
            viewPager.setCurrentItem(1);
        } else if (id == R.id.mic) {
            // The timer is hidden only when idle, so the first tap starts recording. Later taps
            // either control playback, when the send button is showing, or end the recording.
            if (!this.timer.isShown()) {
                setRecordingUi(true);
                startTimer();
            } else {
                if (sendButton.isShown()) {
                    if (mediaPlayer == null) {
                        // The first play tap creates and starts a player. Later taps pause it or
                        // resume it, and the progress ring follows.
                        startPlayback();
                    } else if (mediaPlayer.isPlaying()) {
                        setPlayPauseIcon(true);
                        mediaPlayer.pause();
                        progressBar.pauseProgress();
                    } else {
                        setPlayPauseIcon(false);
                        mediaPlayer.start();
                        progressBar.resumeProgress();
                    }
                } else {
                    long elapsedMillis = SystemClock.elapsedRealtime() - timer.getBase();
                    // Clips longer than two seconds go on to playback, with the timer frozen at
                    // their length. Shorter ones show a toast and go back to idle. For example,
                    // 1500 ms is rejected.
                    if (elapsedMillis > 2000) {
                        setPlaybackUi(true);
                        stopRecording();
                        recordText.setText("");
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.pm_recording_short), Toast.LENGTH_SHORT).show();
                        stopRecording();
                        resetPlayback();
                    }
                }
            }
        } else if (id == R.id.delete) {
            resetPlayback();
        } else if (id == R.id.send) {
            if (sendListener != null)
                sendListener.onSendAudio(recordPath);
            if (mediaPlayer != null)
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            resetPlayback();
        }
    }

    private void resetPlayback() {
        // Returns both the UI and the player to idle, releasing any player whether it was playing,
        // paused or unprepared.
        setPlaybackUi(false);
        setRecordingUi(false);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    private int getKeyboardHeight(StickerGifPopup stickerGifPopup) {
        // Each of these helpers reads from or acts on the instance it is given, and every caller
        // passes this popup.
        return stickerGifPopup.keyboardHeight;
    }

    private boolean isKeyboardOpen(StickerGifPopup stickerGifPopup) {
        return stickerGifPopup.keyboardVisible;
    }

    private KeyboardListener getKeyboardListener(StickerGifPopup stickerGifPopup) {
        return stickerGifPopup.keyboardListener;
    }

    private boolean isPendingShow(StickerGifPopup stickerGifPopup) {
        return stickerGifPopup.pendingShow;
    }

    private List getMediaItems(StickerGifPopup stickerGifPopup) {
        return stickerGifPopup.mediaItems;
    }

    private OnMediaSelectedListener getMediaSelectionListener(StickerGifPopup stickerGifPopup) {
        return stickerGifPopup.mediaSelectionListener;
    }

    private void hideLoadingIndicator(StickerGifPopup stickerGifPopup) {
        stickerGifPopup.removeLoadingItem();
    }

    private boolean isLoadingMore(StickerGifPopup stickerGifPopup) {
        return stickerGifPopup.loadingMore;
    }

    private void loadMore(StickerGifPopup gifPopup) {
        gifPopup.loadMoreResults();
    }

    private GifAdapter getGridAdapter(StickerGifPopup stickerGifPopup) {
        return stickerGifPopup.gridAdapter;
    }

    private RecyclerView getRecyclerView(StickerGifPopup stickerGifPopup) {
        return stickerGifPopup.recyclerView;
    }

    private void resizePopup(StickerGifPopup stickerGifPopup, int width, int height) {
        stickerGifPopup.setPopupSize(width, height);
    }

    /**
     * Callbacks from observeKeyboard with the measured keyboard height in pixels. onKeyboardHidden
     * can be called many times in a row.
     */
    public interface KeyboardListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden();
    }

    /**
     * Pages are the grids' existing root views, not views created for each position. Each view
     * acts as its own page key, so isViewFromObject compares references.
     */
    private static class GridPagerAdapter extends PagerAdapter {
        public List<BottomGridView> gridViews;

        public GridPagerAdapter(List<BottomGridView> gridViews) {
            this.gridViews = gridViews;
        }

        @Override
        public int getCount() {
            return this.gridViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            BottomGridView view = this.gridViews.get(position);
            View rootView = view.rootView;
            // The stored root view is added into the pager when its page is created and removed
            // again in destroyItem. It is never inflated again.
            container.addView(rootView, 0);
            return rootView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
