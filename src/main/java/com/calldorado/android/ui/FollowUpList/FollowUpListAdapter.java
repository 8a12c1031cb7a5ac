/*
 * Feeds a ListView with card rows built from a list of CardItem objects, picking one of four row
 * kinds from each item's type. The kinds are a standard icon-and-title row, an ad banner row, a
 * re-engagement row showing either an icon and title or a banner image, and a view the item
 * supplies itself. getView first builds or reuses a row with a ViewHolder of its child views, then
 * binds the item into it. Colors come from XMLAttributes, or from an optional custom color in the
 * app configs. The activity supplies the ad view, whether ads go in the list and the title for
 * type-100 items, and clicks on standard rows go to the listener given to the constructor.
 */
package com.calldorado.android.ui.FollowUpList;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.adaptor.AdViewProvider;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.android.ui.CardList.BannerCardViewSimple;
import com.calldorado.android.ui.CardList.CardItem;
import com.calldorado.android.ui.CardList.CardListItemView;
import com.calldorado.android.ui.CardList.ReEngagementCardItemView;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.CalldoradoUtils;

import java.util.ArrayList;

public class FollowUpListAdapter extends BaseAdapter {
  private static final String TAG = FollowUpListAdapter.class.getSimpleName();
  private CallerIdActivity callerIdActivity;
  /**
   * Used as given, not copied; positions index straight into it.
   */
  private ArrayList<CardItem> items;
  private Context context;
  private CardItem.CardListItemListener callback;

  public FollowUpListAdapter(CallerIdActivity callerIdActivity, ArrayList<CardItem> items,
      CardItem.CardListItemListener callback) {
    this.callerIdActivity = callerIdActivity;
    this.items = items;
    // The same activity object, kept as a plain Context for building views and reading colors.
    this.context = callerIdActivity;
    this.callback = callback;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    // The position doubles as the id, so an item's id changes when items move.
    return i;
  }

  @Override
  public int getItemViewType(int position) {
    // Maps 210 to the re-engagement row, 230 to a self-supplied view, 200 to the ad banner and
    // every other type to the standard row; a type-180 item, for example, becomes a standard row
    // with alternate colors.
    CardItem cardScreenGroup = items.get(position);
    if (cardScreenGroup.getType() == 210) {
      return 2;
    } else if (cardScreenGroup.getType() == 230) {
      return 3;
    } else if (cardScreenGroup.getType() == 200) {
      return 1;
    } else {
      return 0;
    }
  }

  @Override
  public int getViewTypeCount() {
    // Must be one more than the highest value getItemViewType returns (3), since the list keeps
    // recycled views per type.
    return 4;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder = null;

    int type = getItemViewType(position);

    // A row view and its holder are built when no recycled view is passed in, and always for a
    // group that supplies its own view. The holder is kept as the tag so reuse skips the lookups.
    if (convertView == null || type == 3) {

      holder = new ViewHolder();

      if (type == 1) {
        convertView = new BannerCardViewSimple(context);
        // Keeps the banner's inner container so an ad view can be placed into it when the row is
        // bound.
        holder.adContainer = ((BannerCardViewSimple) convertView).getAdviewContainer();
      } else if (type == 3) {
        CardItem csg = (CardItem) getItem(position);
        // The item's own view is used as is and gets an empty holder, since no binding step below
        // handles type 3.
        convertView = csg.getView();
      } else if (type == 2) {
        convertView = new ReEngagementCardItemView(context);
        holder.itemRow = ((ReEngagementCardItemView) convertView).getItemRow();
        holder.reEngagementIcon = ((ReEngagementCardItemView) convertView).getSvgFontView();
        holder.reEngagementTitle = ((ReEngagementCardItemView) convertView).getTextHeaderView();
        holder.bannerImage = ((ReEngagementCardItemView) convertView).getBannerImageView();

      } else {
        convertView = new CardListItemView(context);
        holder.iconView = ((CardListItemView) convertView).getSvgFontView();
        holder.titleView = ((CardListItemView) convertView).getTextHeaderView();
        holder.descriptionView = ((CardListItemView) convertView).getTextDescriptionView();
      }


      convertView.setTag(holder);
    } else {
      // Works because the list passes back only a view of the same type, whose tag was set when it
      // was built.
      holder = (ViewHolder) convertView.getTag();
    }

    CardItem c = (CardItem) getItem(position);

    if (type == 0) {

      // Type 180 hides the icon but keeps its space and uses the alternate text and background
      // colors; other items restore the icon and the normal background, which matters when a
      // recycled row last showed a type-180 item.
      if (c.getType() == 180) {
        holder.iconView.setVisibility(View.INVISIBLE);
        holder.titleView.setTextColor(
            XMLAttributes.getInstance(context).getAltTextColor());
        convertView.setBackgroundColor(XMLAttributes.getInstance(context).getAltBackgroundColor());
      } else {
        holder.iconView.setVisibility(View.VISIBLE);
        CalldoradoUtils.applyBackground(context, convertView, false);

        holder.titleView.setTextColor(
            XMLAttributes.getInstance(context).getTextColor());

      }

      if (c.getSvgFontIcon() != null && !TextUtils.isEmpty(c.getSvgFontIcon())) {
        DebugLog.d(TAG, "item.getSvgFontIcon())=" + c.getSvgFontIcon());
        holder.iconView.setIcon(c.getSvgFontIcon());
        String customBackgroundColor =
            CalldoradoApplication.getInstance(context).getConfigs().getCustomColor();
        // An absent or empty custom color uses the theme's icon color; a string Color.parseColor
        // rejects throws and falls back to that same color.
        if (customBackgroundColor != null && !customBackgroundColor.isEmpty()) {
          try {
            holder.iconView.setTextColor(Color.parseColor(customBackgroundColor));
          } catch (Exception e) {
            DebugLog.e(TAG, "Failed to parse custom top bar color. Reverting back to default.");
            holder.iconView.setTextColor(
                XMLAttributes.getInstance(context).getIconColor());
          }
        } else {
          holder.iconView.setTextColor(
              XMLAttributes.getInstance(context).getIconColor());
        }
        holder.iconView.setSize(30);
      }
      DebugLog.d(TAG, "item=" + c.toString());

      if (c.getTitle() != null && !TextUtils.isEmpty(c.getTitle())) {


        // Type 100 ignores its own title and shows the activity's first item title, or an empty
        // string when that is null.
        if (c.getType() == 100) {

          // The description is hidden on every standard row.
          holder.descriptionView.setVisibility(View.GONE);
          holder.titleView.setText(
              callerIdActivity.getItemTitle(0) == null ? "" : callerIdActivity.getItemTitle(0));
        } else {
          holder.descriptionView.setVisibility(View.GONE);
          holder.titleView.setText(c.getTitle());
        }
      }

      // Set again on each bind so a recycled row reports the item now shown in it rather than the
      // one it was built for.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override

        public void onClick(View view) {
          if (callback != null) {
            CardItem.CardListItemListener itemCallback = callback;
            // A null listener given to the constructor makes the click do nothing.
            itemCallback.onItemClicked(c);
          }
        }
      });

    } else if (type == 1) {
      AdViewProvider adViewProvider = callerIdActivity.getAdViewProvider();
      if (adViewProvider != null) {
        View adView = adViewProvider.getAdView();
        if (adView != null) {
          DebugLog.d(TAG, "adView different from null");
          // The ad is placed only when the activity says ads go in the list; otherwise the
          // container is left as it is.
          if (callerIdActivity.isAdInList()) {
            DebugLog.d(TAG, "inlist");
            ViewGroup parent2 = (ViewGroup) adView.getParent();
            // A view can have only one parent, so the ad is detached from wherever it sits before
            // being added here, and removeAllViews first clears any earlier child of this
            // container.
            if (parent2 != null) {
              parent2.removeView(adView);
            }
            holder.adContainer.removeAllViews();
            holder.adContainer.addView(adView);
          }
        }
      }
    } else if (type == 2) {

      // Banner items show only the image and hide the icon and title; the bitmap is set only when
      // one exists.
      if (c.isBannerItem()) {
        holder.reEngagementIcon.setVisibility(View.GONE);
        holder.reEngagementTitle.setVisibility(View.GONE);
        holder.bannerImage.setVisibility(View.VISIBLE);
        if (c.getBannerBitmap() != null) {
          holder.bannerImage.setImageBitmap(c.getBannerBitmap());
        }
      } else {
        // Non-banner items get the normal row background, show the icon and title, and hide the
        // banner image, undoing what a recycled banner row left behind.
        CalldoradoUtils.applyBackground(context, holder.itemRow, false);

        holder.reEngagementIcon.setVisibility(View.VISIBLE);
        holder.reEngagementTitle.setVisibility(View.VISIBLE);
        holder.bannerImage.setVisibility(View.GONE);
        if (c.getSvgFontIcon() != null) {
          holder.reEngagementIcon.setIcon(c.getSvgFontIcon());
          String customBackgroundColor =
              CalldoradoApplication.getInstance(context).getConfigs().getCustomColor();
          if (customBackgroundColor != null && !customBackgroundColor.isEmpty()) {
            try {
              holder.reEngagementIcon.setTextColor(Color.parseColor(customBackgroundColor));
            } catch (Exception e) {
              DebugLog.e(TAG, "Failed to parse custom reengagement action icon color. "
                  + "Reverting back to default.");
              holder.reEngagementIcon.setTextColor(
                  XMLAttributes.getInstance(context).getIconColor());
            }
          } else {
            holder.reEngagementIcon.setTextColor(
                XMLAttributes.getInstance(context).getIconColor());
          }
          holder.reEngagementIcon.setSize(30);
        }
        if (c.getTitle() != null && !TextUtils.isEmpty(c.getTitle())) {
          holder.reEngagementTitle.setTextColor(
              XMLAttributes.getInstance(context).getTextColor());
          holder.reEngagementTitle.setText(c.getTitle());
        }
      }
    }
    return convertView;
  }

  /**
   * Only the fields for a row's type are filled: the first three for standard rows, adContainer
   * for banner rows and the last four for re-engagement rows, while the rest stay null.
   */
  static final class ViewHolder {
    SvgFontView iconView;
    TextView titleView;
    TextView descriptionView;
    LinearLayout adContainer;

    FrameLayout itemRow;
    SvgFontView reEngagementIcon;
    TextView reEngagementTitle;
    ImageView bannerImage;
  }
}
