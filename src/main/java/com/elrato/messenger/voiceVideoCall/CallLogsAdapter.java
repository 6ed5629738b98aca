/*
 * Shows one mixed list in a RecyclerView: call threads, per-call log entries grouped under day
 * headers, and loading or retry rows. getItemViewType sorts each element by its runtime type into
 * one of the ViewType codes. onCreateViewHolder inflates a layout for that code, and
 * onBindViewHolder fills the holder from the same element. Click, long-click and retry callbacks
 * report the holder's adapter position at the moment of the tap. Recycled row holders release
 * their Glide profile image.
 */
package com.elrato.messenger.voiceVideoCall;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.interfaces.ItemLongClickListener;
import com.elrato.messenger.interfaces.RetryListener;
import com.elrato.messenger.ui.BadgeLayout;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.voiceVideoCall.calls.CallLog;
import com.elrato.messenger.voiceVideoCall.calls.CallThread;

import java.util.ArrayList;
import java.util.List;

public class CallLogsAdapter extends RecyclerView.Adapter {

  public Context context;
  /**
   * The constructors replace this with the caller's list reference, so caller edits show up here
   * and need the usual notify calls.
   */
  public List<Object> items = new ArrayList<>();

  /**
   * Only the first constructor sets this; the second leaves it null, so long presses on thread
   * rows do nothing but are still consumed.
   */
  public ItemLongClickListener itemLongClickListener;
  public ItemClickListener itemClickListener;
  public RetryListener retryClickListener;

  /**
   * Read when each row holder is built, not when it is bound. Only the second constructor can set
   * it to true.
   */
  public boolean showCallTypeIcon = false;
  public GlideImageLoader imageLoader;


  public CallLogsAdapter(Context context, List<Object> items, ItemClickListener itemClickListener,
      ItemLongClickListener itemLongClickListener, RetryListener retryClickListener) {
    this.context = context;
    this.items = items;
    this.itemClickListener = itemClickListener;
    this.itemLongClickListener = itemLongClickListener;
    this.retryClickListener = retryClickListener;
    this.imageLoader = new GlideImageLoader(this.context);
  }

  public CallLogsAdapter(Context context, boolean showCallTypeIcon, List<Object> items, ItemClickListener itemClickListener,
      RetryListener retryClickListener) {
    this.context = context;
    this.showCallTypeIcon = showCallTypeIcon;
    this.items = items;
    this.itemClickListener = itemClickListener;
    this.retryClickListener = retryClickListener;
    this.imageLoader = new GlideImageLoader(this.context);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so it does not follow an element when items are inserted or
    // removed.
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    // Null and String elements both become PROGRESS rows; the PROGRESS bind case treats null as
    // loading and any other string except "load_more" as retry.
    if (items.get(position) == null || items.get(position) instanceof String) {
      return ViewType.PROGRESS;
    }
    if (items.get(position) instanceof CallThread) {
      return ViewType.ITEM;
    }
    // A CallLog gets a header when it is first or its day label differs from the previous
    // element's. For example, labels Today, Today, Yesterday give HEADER_ITEM,
    // ITEM_WITHOUT_HEADER, HEADER_ITEM. The element before a CallLog must also be a CallLog with a
    // non-null label, or the cast and equals below fail.
    if (items.get(position) instanceof CallLog) {
      if (position == 0) {
        return ViewType.HEADER_ITEM;
      }
      if (!((CallLog) items.get(position)).getDayLabel()
          .equals(((CallLog) items.get(position - 1)).getDayLabel())) {
        return ViewType.HEADER_ITEM;
      }
      return ViewType.ITEM_WITHOUT_HEADER;

    }
    // Any other element type also lands here and is then cast to String during binding.
    return ViewType.PROGRESS;
  }


  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int pos) {

    // Switches on the holder's view type, which RecyclerView set from getItemViewType, so each
    // case's cast matches the holder that onCreateViewHolder built for that code.
    switch (holder.getItemViewType()) {

      case ViewType.ITEM:
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        final CallThread callThread = (CallThread) items.get(pos);
        // Loads the remote image only when the URL is present and is not the literal text "null".
        // Otherwise the avatar shows initials in the thread's color. clearInitials runs first so a
        // reused holder does not draw stale initials over the photo.
        if (callThread.getImageUrl() != null && !callThread.getImageUrl().isEmpty() && !callThread
            .getImageUrl().equals("null")) {
          itemViewHolder.ivProfile.clearInitials();
          imageLoader.loadUrlImage(callThread.getImageUrl(), R.drawable.pm_person_image_empty,
              context.getResources().getDimensionPixelSize(R.dimen.dimen_50dp),
              context.getResources().getDimensionPixelSize(R.dimen.dimen_50dp),
              itemViewHolder.ivProfile);
        } else {

          itemViewHolder.ivProfile.setInitials(callThread.getDisplayName(), callThread.getColorOrAccent(context));
        }

        itemViewHolder.tvTitle.setText(callThread.getDisplayName());

        // The online dot needs both flags; online alone is not enough.
        if (callThread.getCustomer().isOnline() && callThread.getCustomer().isVisibility()) {
          itemViewHolder.ivOnlineIcon.setVisibility(View.VISIBLE);
        } else {
          itemViewHolder.ivOnlineIcon.setVisibility(View.GONE);
        }


        if (callThread.getDayLabel() != null && !callThread.getDayLabel().isEmpty()) {
          itemViewHolder.tvCallTime.setVisibility(View.VISIBLE);
          itemViewHolder.tvCallTime.setText(callThread.getDayLabel());
        } else {
          itemViewHolder.tvCallTime.setVisibility(View.GONE);
        }


        //Draw drawable before of conversation thread text
        if (callThread.getLastState() != null && !callThread.getLastState().isEmpty()) {

          itemViewHolder.tvCallStatus.setVisibility(View.VISIBLE);
          itemViewHolder.tvCallType.setVisibility(View.VISIBLE);
          itemViewHolder.tvCallStatus.setText(callThread.getDuration());

          int color = R.color.pm_secondary_text_color;
          // Call state "3" switches the tint of both icons and the status text from the secondary
          // text color to colorPrimary.
          if (callThread.getLastState().equals("3")) {
            color = R.color.colorPrimary;
          }


          Drawable stateIcon = ContextCompat.getDrawable(context, callThread.getIconRes());
          // mutate gives this drawable its own state, so the color filter does not tint every
          // other drawable loaded from the same resource.
          stateIcon.mutate();
          stateIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, color),
              PorterDuff.Mode.SRC_ATOP));
          // Explicit 12dp bounds are required because setCompoundDrawables, unlike the
          // WithIntrinsicBounds variants, draws the drawable at its current bounds.
          stateIcon.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dimen_12dp),
              context.getResources().getDimensionPixelSize(R.dimen.dimen_12dp));
          itemViewHolder.tvCallType.setCompoundDrawables(stateIcon, null, null, null);
          Drawable statusIcon;

          // A true isVoice() picks the voice icon and false picks the video icon.
          if (callThread.isVoice()) {
            statusIcon = ContextCompat.getDrawable(context, R.drawable.pm_ic_voice_call);

          } else {
            statusIcon = ContextCompat.getDrawable(context, R.drawable.pm_ic_video_call);
          }


          statusIcon.mutate();
          statusIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, color),
                  PorterDuff.Mode.SRC_ATOP));

          itemViewHolder.tvCallStatus.setTextColor(ContextCompat.getColor(context,color));
          itemViewHolder.tvCallStatus.setCompoundDrawablesWithIntrinsicBounds(statusIcon, null, null, null);

          // On API 17 and up the icon is also set as the start drawable, so it sits on the leading
          // side in right-to-left layouts.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            itemViewHolder.tvCallStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(statusIcon, null, null, null);
          }

        } else {
          itemViewHolder.tvCallType.setVisibility(View.GONE);
          itemViewHolder.tvCallStatus.setVisibility(View.GONE);
        }


        // Listeners are replaced on each bind and read getAdapterPosition at tap time, so a reused
        // holder reports its current position rather than the pos it was bound with.
        itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

            if (itemClickListener != null) {
              itemClickListener.onItemClick(itemViewHolder.getAdapterPosition());
            }
          }
        });

        itemViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
              itemLongClickListener.onItemLongClick(holder.getAdapterPosition());
            }
            // Returning true consumes the long press, so the normal click does not also fire.
            return true;
          }
        });

        break;

      // Header and plain log rows share this binding. Whether the header text is visible was fixed
      // in onCreateViewHolder by view type, so the label is set here either way.
      case ViewType.HEADER_ITEM:

      case ViewType.ITEM_WITHOUT_HEADER:

        final ItemViewHolder callLogViewHolder = (ItemViewHolder) holder;

        final CallLog callLog = (CallLog) items.get(pos);

        callLogViewHolder.tvHeader.setText(callLog.getDayLabel());


        // A missing duration is shown as "0 " followed by the localized seconds text.
        callLogViewHolder.tvCallStatus
            .setText(callLog.getDuration() != null ? callLog.getDuration() : "0 " + context.getResources()
                .getString(R.string.pm_second_text));

        callLogViewHolder.tvTitle.setText(callLog.getStatusText());

        if (callLog.getTimeAgo() != null && !callLog.getTimeAgo().isEmpty()) {
          callLogViewHolder.tvCallTime.setVisibility(View.VISIBLE);
          callLogViewHolder.tvCallTime.setText(callLog.getTimeAgo());
        } else {
          callLogViewHolder.tvCallTime.setVisibility(View.GONE);
        }


        // Log rows always tint the voice or video icon with the title color. They get no
        // long-click listener, unlike thread rows.
        callLogViewHolder.ivCallTypeIcon.setImageResource(callLog.isVoice() ? R.drawable.pm_ic_voice_call
            : R.drawable.pm_ic_video_call);
        callLogViewHolder.ivCallTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.pm_title_color),
            PorterDuff.Mode.SRC_ATOP);

        callLogViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (itemClickListener != null) {
              itemClickListener.onItemClick(callLogViewHolder.getAdapterPosition());
            }
          }
        });


        break;

      case ViewType.PROGRESS:
        final ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
        // The cast needs the element to be null or a String, which getItemViewType guarantees only
        // for those two cases.
        String text = (String) items.get(pos);

        if (text == null || text.equals("load_more")) {
          progressViewHolder.tvRetry.setVisibility(View.GONE);
          progressViewHolder.progressBar.setVisibility(View.VISIBLE);

          progressViewHolder.progressBar.setIndeterminate(true);

          // A loading row is made non-clickable, so taps on it are ignored while the spinner
          // shows.
          progressViewHolder.rootView.setClickable(false);
        } else {
          progressViewHolder.progressBar.setVisibility(View.GONE);

          progressViewHolder.tvRetry.setVisibility(View.VISIBLE);
          progressViewHolder.rootView.setClickable(true);
          Drawable retryIcon = ContextCompat.getDrawable(context, R.drawable.pm_ic_retry);
          retryIcon.setColorFilter(
              new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_title_color),
                  PorterDuff.Mode.SRC_ATOP));
          progressViewHolder.tvRetry
              .setCompoundDrawablesWithIntrinsicBounds(retryIcon, null, null, null);

          // Without a retry listener, the retry row is still shown and clickable, but this bind
          // sets no click listener on it.
          if (retryClickListener != null) {
            progressViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                retryClickListener.onRetry(progressViewHolder.getAdapterPosition());
              }
            });
          }
        }


        break;

    }
  }


  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder = null;

    View view;

    switch (viewType) {
      // Thread rows and log rows without headers use the same layout with the header hidden.
      // RecyclerView pools holders by view type, so a header-less holder is never reused for a
      // HEADER_ITEM.
      case ViewType.ITEM_WITHOUT_HEADER:

      case ViewType.ITEM:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.pm_recent_conversation_list, parent, false);
        holder = new ItemViewHolder(context, view, showCallTypeIcon, imageLoader);
        ((ItemViewHolder) holder).tvHeader.setVisibility(View.GONE);
        break;
      case ViewType.HEADER_ITEM:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.pm_recent_conversation_list, parent, false);
        holder = new ItemViewHolder(context, view, showCallTypeIcon, imageLoader);
        ((ItemViewHolder) holder).tvHeader.setVisibility(View.VISIBLE);
        break;

      // Every code other than the three row types, including PROGRESS, gets the progress layout.
      default:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.pm_list_progress_item, parent, false);
        holder = new ProgressViewHolder(view);
        break;
    }

    return holder;

  }

  @Override
  public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
    // Row holders drop their Glide image here so a reused view does not keep showing or loading
    // the previous avatar.
    super.onViewRecycled(holder);

    if (holder instanceof ItemViewHolder) {
      ItemViewHolder.recycle((ItemViewHolder) holder);
    }
  }

  @Override
  public void setHasStableIds(boolean hasStableIds) {
    super.setHasStableIds(hasStableIds);
  }

  static class ItemViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.conversationTime)
    public TextView tvCallTime;

    @BindView(R.id.user_image)
    public CircularImageView ivProfile;

    @BindView(R.id.icon)
    public ImageView ivCallTypeIcon;

    @BindView(R.id.online_icon)
    public CircularImageView ivOnlineIcon;

    @BindView(R.id.user_name)
    public TextView tvTitle;

    @BindView(R.id.chatMessage)
    public TextView tvCallStatus;

    @BindView(R.id.callStatus)
    public TextView tvCallType;

    @BindView(R.id.unReadMessageCount)
    public BadgeLayout badgeView;

    @BindView(R.id.header_text)
    public TextView tvHeader;

    public RelativeLayout.LayoutParams titleLayoutParams;

    public View rootView;
    public GlideImageLoader imageLoader;
    /**
     * Called only from onCreateViewHolder. The showCallTypeIcon layout choice is applied once per
     * holder, so changing the adapter flag later does not affect holders that already exist.
     */
    public ItemViewHolder(Context context, View view, boolean showCallTypeIcon, GlideImageLoader imageLoader) {
      super(view);
      rootView = view;
      this.imageLoader = imageLoader;
      // ButterKnife fills the @BindView fields here; every line below depends on those fields
      // being set.
      butterknife.ButterKnife.bind(this, view);

      ivOnlineIcon.setColorFilter(
          new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_light_green),
              android.graphics.PorterDuff.Mode.SRC_ATOP));

      // Kept as a field as well; the rules below edit this same params object in place.
      this.titleLayoutParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
      RelativeLayout.LayoutParams statusLayoutParams = (RelativeLayout.LayoutParams) tvCallStatus.getLayoutParams();

      // In call-type mode the avatar is hidden, and the title and status are placed to the right
      // of the call-type icon. On API 17 and up they are also placed after its end edge. Otherwise
      // the status gets 5dp left and top margins, a 30dp right margin, and 5dp padding before its
      // drawable.
      if (showCallTypeIcon) {
        ivCallTypeIcon.setVisibility(View.VISIBLE);
        ivProfile.setVisibility(View.GONE);
        statusLayoutParams.addRule(RelativeLayout.RIGHT_OF, ivCallTypeIcon.getId());
        titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, ivCallTypeIcon.getId());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
          statusLayoutParams.addRule(RelativeLayout.END_OF, ivCallTypeIcon.getId());
          titleLayoutParams.addRule(RelativeLayout.END_OF, ivCallTypeIcon.getId());
        }
      } else {
        statusLayoutParams.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_30dp), 0);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
          statusLayoutParams.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));
          statusLayoutParams.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.dimen_30dp));
        }
        tvCallStatus.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));
      }
    }

    private void releaseProfileImage() {

      // Guards against a holder whose binding left ivProfile null; otherwise Glide clears the
      // request tied to the avatar view.
      if (ivProfile != null) {
        imageLoader.clearImage(ivProfile);
      }
    }

    /**
     * Static entry point used by onViewRecycled to release the holder's resources.
     */
    public static void recycle(ItemViewHolder holder) {
      holder.releaseProfileImage();
    }

  }

  static class ProgressViewHolder extends RecyclerView.ViewHolder {

    public View rootView;

    @BindView(R.id.progressBar)
    public ProgressBar progressBar;

    @BindView(R.id.load_more_retry)
    public TextView tvRetry;

    public ProgressViewHolder(View v) {
      super(v);
      rootView = v;
      // Binds against itemView, which is the same view stored in rootView just above.
      butterknife.ButterKnife.bind(this, itemView);

    }
  }

  /**
   * Codes returned by getItemViewType and matched in both switch statements. They must stay
   * distinct, and PROGRESS also serves as the fallback for unknown elements.
   */
  public static class ViewType {

    static final int ITEM = 1;
    static final int ITEM_WITHOUT_HEADER = 2;
    static final int HEADER_ITEM = 3;
    static final int PROGRESS = 4;

  }

}
