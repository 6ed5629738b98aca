/*
 * Shows media from the device's MediaStore (images, videos, both, or audio, chosen by the
 * file-type argument) in a grid and reports picks and camera captures to the host through
 * Callback. onAttach stores the context and casts the host to Callback. onViewCreated reads the
 * arguments, builds the grid adapter and sets mediaQuery. onActivityCreated then starts loader 0,
 * whose handleCursor fills the grid and, on its first non-empty load, groups items by parent
 * directory for the folder popup. Taps flow through onItemClick into handleImageClick, which
 * applies size limits and the selection count against the shared selectedPaths list. The camera
 * and video buttons check the CAMERA permission, launch a capture into cameraImageFile, and
 * onActivityResult checks that file's size before reporting it.
 */
package com.elrato.messenger.multiimageselector;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.elrato.messenger.CallTimeFormatter;
import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.multiimageselector.adapter.ImageGridAdapter;
import com.elrato.messenger.multiimageselector.adapter.FolderListAdapter;
import com.elrato.messenger.multiimageselector.model.ImageItem;
import com.elrato.messenger.multiimageselector.model.ImageFolder;
import com.elrato.messenger.multiimageselector.utils.ImageFileCreator;
import com.elrato.messenger.multiimageselector.utils.DateUtils;
import com.elrato.messenger.ui.SpaceItemDecoration;
import com.elrato.messenger.utils.PermissionHelper;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.PermissionUtils;
import com.elrato.messenger.utils.SnackbarHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Multi image selector Fragment
 */
public class MultiImageSelectorFragment extends Fragment implements View.OnClickListener, ItemClickListener {

  // Single choice
  public static final int MODE_SINGLE = 0;
  // Multi choice
  public static final int MODE_MULTI = 1;

  /**
   * Host activity contract; onAttach refuses any host that does not implement it. Images and other
   * media are reported through separate methods, chosen by the item's MediaStore media type.
   */
  public interface Callback {
    /**
     * A selected image has been unselected
     *
     * @param path
     */
    void onImageUnselected(String path);

    /**
     * A video has been picked in single mode
     *
     * @param path
     */
    void onSingleVideoSelected(String path);

    /**
     * A non-image file has been selected in multi mode
     *
     * @param path
     */
    void onFileSelected(String path);

    /**
     * A selected non-image file has been unselected
     *
     * @param path
     */
    void onFileUnselected(String path);

    /**
     * Any other file (e.g. audio) has been picked in single mode
     *
     * @param path
     */
    void onSingleAudioSelected(String path);

    /**
     * A new photo or video has been captured
     *
     * @param file
     */
    void onMediaCaptured(File file, boolean isImage);

    /**
     * An image has been picked in single mode
     *
     * @param path
     */
    void onSingleImageSelected(String path);

    /**
     * An image has been selected in multi mode
     *
     * @param path
     */
    void onImageSelected(String path);
  }

  // Request code
  private static final int REQUEST_CAMERA = 100;
  /**
   * The request codes tell results apart in onActivityResult. REQUEST_PERMISSION serves every
   * camera permission request, photo or video, so photoCaptureRequested decides which capture
   * resumes after a grant.
   */
  private static final int REQUEST_VIDEO = 200;
  private static final int REQUEST_PERMISSION = 2;
  // Argument keys
  public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_result";
  /**
   * Recognised values are "show_images", "show_videos", "show_images_videos" and "show_audios";
   * onViewCreated falls back to "show_images" when the key is absent.
   */
  public static final String EXTRA_SHOW_FILE_TYPE = "display_file_type";
  /**
   * Holds MODE_SINGLE or MODE_MULTI; a missing key reads as 0, which is MODE_SINGLE.
   */
  public static final String EXTRA_SELECT_COUNT_MODE = "select_count_mode";
  /**
   * Compared for equality with the selection size. A missing key reads as 0, so in multi mode the
   * limit toast shows on the very first pick.
   */
  public static final String EXTRA_MAX_IMAGE = "max_select_count";
  /**
   * Defaults to true only when an arguments bundle exists; without one the field keeps false.
   */
  public static final String EXTRA_SHOW_CAMERA = "show_camera";

  /**
   * Date label shown only while the user drags the grid; its text follows the first visible item.
   */
  public TextView timelineView;
  public GridLayoutManager layoutManager;
  // Image result data set
  public ArrayList<String> selectedPaths = new ArrayList<>();

  // Folder data
  public ArrayList<ImageFolder> folders = new ArrayList<>();

  /**
   * Built in onViewCreated before initViews, because initViews sets the cell size on it.
   */
  public ImageGridAdapter imageAdapter;
  public FolderListAdapter folderAdapter;

  public ListPopupWindow popupWindow;
  public TextView categoryButton;
  public Button previewButton;
  /**
   * Set to five eighths of the screen height, but applied to the popup only when it lists more
   * than three folders.
   */
  public int popupHeight;
  public int popupWidth;

  public View footerView;
  public RecyclerView recyclerView;

  public Context context;

  public Callback callback;

  public int maxSelectCount;
  public int selectCountMode;
  /**
   * Output target shared by takePhoto and recordVideo. The capture launched last overwrites it,
   * and onActivityResult reads it back.
   */
  public File cameraImageFile;

  /**
   * Selection clause handed to the CursorLoader. It stays null for an unrecognised file type, and
   * a null selection returns every row of the files table.
   */
  public String mediaQuery;
  public String titleText;
  public String displayFileType;
  public TextView cameraAddView;
  public TextView videoAddView;
  // Whether the data has been finished to load
  public boolean foldersLoaded = false;
  // Whether to show Camera
  public boolean showCamera = false;
  /**
   * True resumes takePhoto after a permission grant, false resumes recordVideo. onClick and
   * onItemClick set it before asking for permission.
   */
  public boolean photoCaptureRequested = true;


  /**
   * onAttach has already run, so the context field is set when the PermissionHelper is created
   * here.
   */
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.pm_fragment_multi_image, container, false);
    permissionHelper = new PermissionHelper(context);
    return rootView;
  }
  /**
   * Used only to show the camera permission rationale in onRequestPermissionsResult.
   */
  public PermissionHelper permissionHelper;
  public View rootView;
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    // Takes the same host context that onAttach stored.
    context = getContext();

    if (getArguments() != null) {
      maxSelectCount = getArguments().getInt(EXTRA_MAX_IMAGE);
      selectCountMode = getArguments().getInt(EXTRA_SELECT_COUNT_MODE);
      displayFileType = getArguments().getString(EXTRA_SHOW_FILE_TYPE,"show_images");
      showCamera = getArguments().getBoolean(EXTRA_SHOW_CAMERA,true);
    }

    // Default title; the file-type switch below replaces it for every recognised type.
    titleText = getResources().getString(R.string.pm_multi_img_btn_title);

    // The adapter gets this fragment as its click listener, so grid taps arrive in onItemClick.
    imageAdapter = new ImageGridAdapter(context, showCamera, this);
    imageAdapter.setFileType(displayFileType);
    imageAdapter.setMultiSelect(selectCountMode == MODE_MULTI);

    // initViews reads displayFileType and imageAdapter, so both must be set before this call.
    initViews(view);

    // The scroll listener uses timelineView and layoutManager, which exist only after initViews.
    setupScrollListener();

    recyclerView.setAdapter(imageAdapter);

    // Get screen height and width
    popupHeight = CommonUtils.getScreenHeight(context) * 5 / 8;
    popupWidth = CommonUtils.getScreenWidth(context);

    // Turns the file type into a MediaStore MEDIA_TYPE filter. The combined mode ORs the image and
    // video types together.
    switch (displayFileType) {
      case "show_images":
        mediaQuery = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        titleText = getResources().getString(R.string.pm_multi_img_btn_title);
        break;
      case "show_videos":
        mediaQuery = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        titleText = getResources().getString(R.string.pm_videos_all);
        break;
      case "show_images_videos":
        mediaQuery = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        // Only the combined image/video mode reveals the capture buttons; they belong to the
        // activity layout.
        cameraAddView.setVisibility(View.VISIBLE);
        videoAddView.setVisibility(View.VISIBLE);
        titleText = getResources().getString(R.string.pm_gallery);
        break;
      case "show_audios":
        mediaQuery = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        titleText = getResources().getString(R.string.pm_audio_all);
        break;
    }

    // In multi mode a non-empty preselected list from the arguments replaces selectedPaths, so
    // later adds and removes act on that list.
    if (selectCountMode == MODE_MULTI) {
      ArrayList<String> defaultSelected = getArguments().getStringArrayList(EXTRA_DEFAULT_SELECTED_LIST);
      if (defaultSelected != null && defaultSelected.size() > 0) {
        selectedPaths = defaultSelected;
      }
    }

    timelineView.setVisibility(View.GONE);
    categoryButton.setText(titleText);
    categoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The popup is built lazily on the first tap, so its height choice depends on how many
        // folders are loaded at that moment.
        if (popupWindow == null) {
          createFolderPopup();
        }
        if (popupWindow.isShowing()) {
          popupWindow.dismiss();
        } else {
          popupWindow.show();
          // Steps the list back one row so the chosen folder is not pinned to the top. For
          // example, folder index 3 scrolls to row 2, while index 0 stays at 0.
          int index = folderAdapter.getSelectIndex();
          if (index != 0) {
            index = index - 1;
          }
          popupWindow.getListView().setSelection(index);
        }
      }
    });

    // With nothing preselected, the preview button starts disabled with its plain label.
    if (selectedPaths == null || selectedPaths.size() <= 0) {
      previewButton.setText(R.string.pm_preview);
      previewButton.setEnabled(false);
    }

    // Created empty here; handleCursor fills it once loader 0, started in onActivityCreated,
    // delivers rows.
    folderAdapter = new FolderListAdapter(context);
    folderAdapter.setFileType(displayFileType);
  }

  /**
   * Show the date of the photos while scrolling and hide it when idle
   */
  private void setupScrollListener() {
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Glide image loads pause while the grid moves and resume when it becomes idle, so
        // scrolling is not slowed by decoding.
        final RequestManager glide = Glide.with(context);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          glide.resumeRequests();
        } else {
          glide.pauseRequests();
        }
        // SCROLL_STATE_SETTLING matches neither case, so the label keeps its state during a fling
        // that follows a drag.
        switch (newState) {
          case RecyclerView.SCROLL_STATE_DRAGGING: {
            timelineView.setVisibility(View.VISIBLE);
            break;
          }
          case RecyclerView.SCROLL_STATE_IDLE: {
            timelineView.setVisibility(View.GONE);
            break;
          }
        }
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (timelineView.getVisibility() == View.VISIBLE) {

          // Reads the item one past the first visible position, clamped to the last index. With 10
          // items and first visible 9, 9+1 = 10 equals the count and becomes 9.
          int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition() + 1;

          if (firstVisibleItemPosition == imageAdapter.getItemCount()) {
            firstVisibleItemPosition = imageAdapter.getItemCount() -1;
          }

          // getImage can yield null here, and the label then keeps its last date.
          ImageItem firstVisibleItem = imageAdapter.getImage(firstVisibleItemPosition);
          if (firstVisibleItem != null) {
            timelineView.setText(DateUtils.getFileDate(firstVisibleItem.path));
          }
        }
      }
    });
  }

  /**
   * Initialize views
   *
   * @param view
   */
  private void initViews(View view) {
    // The two capture buttons are looked up in the activity's view tree, not in this fragment's
    // layout.
    cameraAddView = getActivity().findViewById(R.id.pm_camera_add);
    videoAddView = getActivity().findViewById(R.id.pm_video_add);
    footerView = view.findViewById(R.id.footer);
    timelineView = view.findViewById(R.id.timeline_area);
    categoryButton = view.findViewById(R.id.category_btn);
    previewButton = view.findViewById(R.id.preview);
    recyclerView = view.findViewById(R.id.recycler_view);

    recyclerView.setHasFixedSize(true);
    final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
    // Turns off change animations, so rebinding an item after a select does not cross-fade.
    if (itemAnimator instanceof SimpleItemAnimator) {
      final SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator)itemAnimator;
      simpleItemAnimator.setSupportsChangeAnimations(false);
    }
    // Audio uses a one-column list. Other types use three columns whose cell is a third of the
    // screen width, e.g. 1080 px gives 360 px cells.
    if (displayFileType.equals("show_audios")) {// for audio
      layoutManager = new GridLayoutManager(context,1);
    } else {
      int width = CommonUtils.getScreenWidth(context);
      int itemWidth = width / 3;
      layoutManager = new GridLayoutManager(context,3);
      imageAdapter.setItemSize(itemWidth);
    }
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(new SpaceItemDecoration(8));
    cameraAddView.setOnClickListener(this);
    videoAddView.setOnClickListener(this);
  }

  /**
   * Add the selected item
   */
  private void addSelectedItem(ImageItem item) {
      // No duplicate check is made here; the multi-mode caller adds only paths that are not
      // already in selectedPaths. With 3 paths the button reads the preview label followed by
      // "(3)".
      selectedPaths.add(item.path);
      previewButton.setEnabled(true);
      previewButton.setText(getResources().getString(R.string.pm_preview) + "(" + selectedPaths.size() + ")");
      imageAdapter.select(item);
  }

  /**
   * type is always selectCountMode. Only MIME types starting with image, video or audio are
   * accepted; anything else, or a null item, shows the invalid-file toast.
   */
  private void handleImageClick(ImageItem image, int type) {

    String mime = image != null ? CommonUtils.getMimeType(image.path) : null;

    if (image != null && (mime.startsWith("image") || mime.startsWith("video") || mime.startsWith("audio"))) {

      switch (type) {

        // Multi item selection
        case MODE_MULTI: {

          // A second tap deselects the item. The preview button is disabled again when the list
          // becomes empty, otherwise its count is refreshed.
          if (selectedPaths.contains(image.path)) { // Deselect item and hide/align check and border accordingly
            selectedPaths.remove(image.path);
            if (selectedPaths.size() != 0) {
              previewButton.setEnabled(true);
              previewButton.setText(getResources().getString(R.string.pm_preview)
                  + "(" + selectedPaths.size() + ")");
            } else {
              previewButton.setEnabled(false);
              previewButton.setText(R.string.pm_preview);
            }
            if (callback != null) {

              // Images and other files are reported through separate callbacks
              if (image.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                callback.onImageUnselected(image.path);
              } else {
                callback.onFileUnselected(image.path);
              }
            }
            imageAdapter.select(image); // Update item to show foreground and check icon accordingly
          } else {

            // Reaching the limit blocks new picks but still allows deselection. For example, with
            // a maximum of 9 and 9 paths, a tenth pick shows the toast and nothing is added.
            if (maxSelectCount == selectedPaths.size()) {   //  Maximum selection reached, show an error
              Toast.makeText(context, String.format(context.getResources().
                  getString(R.string.pm_image_amount_limit), maxSelectCount), Toast.LENGTH_SHORT).show();
              break;
            }

            // Without a callback, nothing is added in multi mode.
            if (callback == null) break;

            // Images
            if (image.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
              // Images have a 5 MB limit; an oversize pick is rejected before anything is added.
              if (image.sizeMb > 5) {
                showErrorToast(5);    // File is greater than 5mb
                return;
              }

              addSelectedItem(image);
              callback.onImageSelected(image.path);
            } else {

              // Videos and audio in multi mode have a 25 MB limit.
              if (image.sizeMb > 25) {
                showErrorToast(25);   // If file is greater than 25mb, show an error
                return;
              }

              addSelectedItem(image);
              callback.onFileSelected(image.path);
            }
          }

          break;
        }

        // Single Item selection
        case MODE_SINGLE:

          // Single mode keeps no selection state and hands the path straight to the host.
          if (callback == null) return;

          // Check item type and show error if invalid
          // and pass the path to the call back object
          if (image.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {

            if (image.sizeMb > 5) {
              showErrorToast(5);
              return;
            }

            callback.onSingleImageSelected(image.path);
          } else if (image.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {

            if (image.sizeMb > 25) {
              showErrorToast(25);
              return;
            }
            callback.onSingleVideoSelected(image.path);
          } else {

            if (image.sizeMb > 25) {
              showErrorToast(25);
              return;
            }
            callback.onSingleAudioSelected(image.path);
          }

          break;
      }
    } else {
      Toast.makeText(context, context.getResources().getString(R.string.pm_file_invalid), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Show error toast if file size is greater than acceptable size
   * @param size
   */
  private void showErrorToast(int size) {
    // CommonUtils builds the message from the limit in MB that is passed in.
    Toast.makeText(context, CommonUtils.getFileSizeLimitMessage(context,size), Toast.LENGTH_SHORT).show();
  }

  /**
   * Create popup listview to show files folder wise
   */
  private void createFolderPopup() {
    // init popup
    popupWindow = new ListPopupWindow(context);
    // Transparent background, full screen width, anchored to the footer and modal, so an outside
    // tap dismisses it.
    popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    popupWindow.setAdapter(folderAdapter);
    popupWindow.setContentWidth(popupWidth);
    popupWindow.setWidth(popupWidth);
    // With three folders or fewer the popup keeps its default height.
    if (folderAdapter.getCount() > 3) {
      popupWindow.setHeight(popupHeight);
    }
    popupWindow.setAnchorView(footerView);
    popupWindow.setModal(true);
    popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

        // The selection index is stored at once, while the popup dismissal and content switch run
        // 100 ms later on a Handler.
        folderAdapter.setSelectIndex(position);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            popupWindow.dismiss();
            // Row 0 is the all-media entry. Restarting loader 0 re-runs the query and handleCursor
            // rebuilds the grid, while the folder list is kept because foldersLoaded is already
            // true.
            if (position == 0) {
              getActivity().getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
              categoryButton.setText(titleText);

              if (showCamera) {
                imageAdapter.setShowCamera(true);
              } else {
                imageAdapter.setShowCamera(false);
              }
            } else {
              // Other rows show that folder's stored item list and reapply the current selections.
              // The camera cell is hidden, so grid positions map directly to items.
              ImageFolder folder = (ImageFolder) parent.getAdapter().getItem(position);
              if (null != folder) {
                imageAdapter.setData(folder.images);
                // folder.id holds the directory name, as set in handleCursor.
                categoryButton.setText(folder.id);
                if (selectedPaths != null && selectedPaths.size() > 0) {
                  imageAdapter.setDefaultSelected(selectedPaths);
                }
              }
              imageAdapter.setShowCamera(false);

            }
            // Go to top
            layoutManager.scrollToPosition(0);
          }
        }, 100);
      }
    });
  }

  /**
   * create file to capture image and open system action to take image
   */
  private void takePhoto() {

    // The output file is created only when a camera app resolves, and its URI goes in as
    // EXTRA_OUTPUT. That way onActivityResult knows the captured path through cameraImageFile
    // rather than the returned intent.
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
      cameraImageFile = ImageFileCreator.createImageFile(context);
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, CommonUtils.getFileUri(context, cameraImageFile));
      startActivityForResult(takePictureIntent, REQUEST_CAMERA);
    } else {
      Toast.makeText(context, R.string.pm_msg_no_camera, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Record video
   */
  private void recordVideo() {
    // The file name comes from the current time in yyyyMMdd_HHmmss form, prefixed "myvideo-" with
    // an .mp4 extension.
    SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.ENGLISH);
    String timestamp = timeStampFormat.format(new Date());

    String videoFileName = "myvideo-" + timestamp + ".mp4";


    String path = Environment.getExternalStorageDirectory().toString();
    // Videos go to an "appname" directory at the external storage root, created when missing; the
    // mkdir result is not checked.
    File file = new File(path, "/" + "appname");
    if (!file.exists()) {
      file.mkdir();
    }
    // cameraImageFile is replaced before the camera check, so it changes even when no camera app
    // is available.
    cameraImageFile =  new File(file,videoFileName);
    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

    if (takeVideoIntent.resolveActivity(context.getPackageManager()) != null) {

      takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, CommonUtils.getFileUri(context, cameraImageFile));
      startActivityForResult(takeVideoIntent, REQUEST_VIDEO);
    } else {
      Toast.makeText(context, R.string.pm_msg_no_camera, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Runs after onViewCreated, so mediaQuery is already set when onCreateLoader builds the query.
   * initLoader reuses an existing loader 0 on the activity's LoaderManager instead of creating a
   * new one.
   */
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Initialize loader after the fragment has been created
    getActivity().getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
  }

  /**
   * List the files
   */
  public LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

    // handleCursor reads these columns by array index, so reordering this list changes which value
    // lands in which field.
    private final String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA,
        MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE,MediaStore.MediaColumns.SIZE,
        MediaStore.Audio.Media.DURATION,MediaStore.Audio.Media.ALBUM_ID,MediaStore.Audio.Media.COMPOSER};
    // Queries the external volume's combined files table, which holds images, videos and audio
    // alike.
    Uri queryUri = MediaStore.Files.getContentUri("external");

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Rows come back newest first by DATE_ADDED, so the first row of each folder is its newest
      // item.
      return new CursorLoader(context,queryUri, projection, mediaQuery, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
      // A null cursor is ignored and the adapters keep their current data.
      if (data != null) {
        handleCursor(loader, data);
      }
    }
    @Override
    public void onLoaderReset(Loader loader) {
    }


    // Turns each row into an ImageItem and, on the first load only, groups the items by their
    // parent directory. An empty cursor changes nothing and leaves foldersLoaded false.
    public void handleCursor(Loader loader, Cursor data){
      List<ImageItem> images = new ArrayList<>();
      if (data.getCount() > 0) {
        data.moveToFirst();
        do {
          String path = data.getString(data.getColumnIndexOrThrow(projection[1]));
          long dateAdded = data.getLong(data.getColumnIndexOrThrow(projection[2]));
          String name = data.getString(data.getColumnIndexOrThrow(projection[3]));
          int fileType = data.getInt(data.getColumnIndexOrThrow(projection[4]));
          String mime = data.getString(data.getColumnIndexOrThrow(projection[5]));
          String title = data.getString(data.getColumnIndexOrThrow(projection[6]));
          long size = data.getLong(data.getColumnIndexOrThrow(projection[7]));
          // A zero size stays 0 and passes every size limit.
          if(size != 0) {
            // Whole megabytes rounded up, so a file of 5.8 MB counts as 6 and fails the 5 MB limit.
            size = (long) Math.ceil(size / (1024.0 * 1024));
          }

          String duration = data.getString(data.getColumnIndexOrThrow(projection[8]));
          String albumId = data.getString(data.getColumnIndexOrThrow(projection[9]));
          String composer = data.getString(data.getColumnIndexOrThrow(projection[10]));

          // When present, the duration is parsed as a number and formatted by CallTimeFormatter.
          if(duration != null) {
            duration = CallTimeFormatter.formatDuration(Long.parseLong(duration));
          }

          final Uri artworkUri = Uri
              .parse("content://media/external/audio/albumart");
          Uri albumUri = null;

          // Album art is addressed by album id under the albumart content URI; e.g. id "12" gives
          // .../audio/albumart/12.
          if(albumId != null && !albumId.isEmpty()) {
            albumUri = ContentUris.withAppendedId(artworkUri,Long.parseLong(albumId));
          }

          // An empty composer falls back to the unknown-artist string. Square brackets are
          // stripped from a present one, so "[Band]" becomes "Band".
          if(composer == null || composer.isEmpty()) {
            composer = context.getResources().getString(R.string.pm_unknown_artist);
          } else {
            composer = composer.replaceAll("\\[", "").replaceAll("\\]","");
          }
          ImageItem image = new ImageItem(path, name, mime, fileType, dateAdded, title,size,duration,composer,albumUri);
          images.add(image);
          // Folders are built only while foldersLoaded is false, which keeps a restart from row 0
          // of the popup from duplicating items in the folders.
          if (!foldersLoaded) {
            File folderFile = new File(path).getParentFile();
            ImageFolder folder = new ImageFolder();
            folder.id = folderFile.getName();
            folder.name = folderFile.getName();
            folder.path = folderFile.getAbsolutePath();
            folder.cover = mime;
            folder.coverImage = image;
            // The match goes through ImageFolder.equals. A new folder starts its list with this
            // item, which also becomes its cover; a match appends to the existing list, so the
            // first and newest item stays the cover.
            if (!folders.contains(folder)) {
              List<ImageItem> imageList = new ArrayList<>();
              imageList.add(image);
              folder.images = imageList;
              folders.add(folder);
            } else {
              // Update
              ImageFolder f = folders.get(folders.indexOf(folder));
              f.images.add(image);
            }
          }
        } while (data.moveToNext());
        // The adapter gets the whole list at once, after the loop, and then the saved selections
        // are re-marked on it.
        imageAdapter.setData(images);
        if (selectedPaths != null && selectedPaths.size() > 0) {
          imageAdapter.setDefaultSelected(selectedPaths);
        }

        folderAdapter.setData(folders);
        foldersLoaded = true;

      }
    }
    };

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      this.context = context;
      // The host context must implement Callback. Otherwise attaching throws.
      callback = (Callback) context;
    } catch (ClassCastException e) {
      throw new ClassCastException("The Activity must implement MultiImageSelectorFragment.Callback interface...");
    }
  }

  /**
   * The captured file is measured on disk again. Photos must be at most 5 MB and videos at most 25
   * MB before the host is told; the boolean tells it whether the file is an image.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CAMERA) {
      if (resultCode == Activity.RESULT_OK) {
        if (cameraImageFile != null && CommonUtils.getFileSizeMb(cameraImageFile.getAbsolutePath()) <= 5) {
          if (callback == null) return;
          callback.onMediaCaptured(cameraImageFile, true);
        } else {
          showErrorToast(5);
        }
      } else if(cameraImageFile != null && cameraImageFile.exists()){
        cameraImageFile.delete();
      }
    } else if (requestCode == REQUEST_VIDEO) {
      if (resultCode == Activity.RESULT_OK) {
        if (cameraImageFile != null && CommonUtils.getFileSizeMb(cameraImageFile.getAbsolutePath()) <= 25) {
          if (callback == null) return;
          callback.onMediaCaptured(cameraImageFile, false);
        } else {
          showErrorToast(25);
        }
      } else if(cameraImageFile != null && cameraImageFile.exists()){
        cameraImageFile.delete();
      }
    }
  }

  /**
   * Both buttons need the CAMERA permission only. A denied request is resumed after a grant in
   * onRequestPermissionsResult.
   */
  @Override
  public void onClick(View view) {

    // This records which button started the capture, so a granted permission resumes the right
    // action. A tap on the grid camera cell sets it too.
    photoCaptureRequested = view.getId() == R.id.pm_camera_add;

    if (view.getId() == R.id.pm_camera_add) {
      // Have permission, do the thing!
      if (PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
        takePhoto();
      } else {
        // Permission not granted, request it.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
      }
    } else if (view.getId() == R.id.pm_video_add) {
      // Have permission, do the thing!
      if (PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
        recordVideo();
      } else {
        // Permission not granted, request it.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // Only CAMERA is ever requested with this code, so the first grant result decides the outcome.
    if (requestCode == REQUEST_PERMISSION) {
      //Check if the only required permission has been granted
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Camera permission has been granted
        if (photoCaptureRequested) {
          takePhoto();
        } else {
          recordVideo();
        }
      } else {
        //Permission not granted
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
          permissionHelper.showPermissionRationale(Manifest.permission.CAMERA, REQUEST_PERMISSION);
        } else {
          //Permission is denied with never ask again flag
          SnackbarHelper.showPermissionSettingsSnackbar(context,rootView, REQUEST_PERMISSION);
        }
      }
    }
  }

  /**
   * While the adapter shows the camera cell, position 0 starts a photo capture. Every other
   * position is resolved through getImage and handled by handleImageClick in the current count
   * mode.
   */
  @Override
  public void onItemClick(int position) {
    if (imageAdapter.isShowCamera() && position == 0) {
      photoCaptureRequested = true;
      if (PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
        takePhoto();
      } else {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
      }
    } else {
      ImageItem imageItem = imageAdapter.getImage(position);
      handleImageClick(imageItem, selectCountMode);
    }
  }

}
