/*
 * Builds a horizontally scrolling row of rounded, gradient-backed icon buttons from the
 * comma-separated card options in the client config, and forwards taps on them to a
 * CarousellItemClickListener. The constructor stores the contact state and the listener, then
 * calls populate(-1). populate filters the options: quick SMS is dropped by platform level and
 * permission, and block is dropped through removeBlockOption. It can then move one option into
 * slot 3, clears and re-inflates the layout, and creates one icon view and one CarouselItem for
 * each remaining option name. getItemPadding sizes the gaps so a few items spread across the
 * screen width, and getCarouselItemList exposes the items from the latest populate in display
 * order.
 */
package com.calldorado.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.data.Search;
import com.calldorado.util.PermissionUtil;
import com.calldorado.util.CalldoradoUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * UI Component that contains the Carouselview, its items, their alignment and the click listener
 */
public class CarouselView extends HorizontalScrollView {
    private static final String TAG = CarouselView.class.getSimpleName();

    /**
     * May be null; populate then attaches no click handlers at all, so no icon forwards taps.
     */
    private CarousellItemClickListener clickListener;
    /**
     * Used for resources, the client config, permission checks and inflation on every populate
     * call.
     */
    private Context context;
    private String phoneNumber;
    private String displayName;
    private String address;
    private Search search;
    /**
     * Chooses both the edit or save icon and which of the two contact callbacks a tap on the
     * contact item calls.
     */
    private boolean contactExists;

    private boolean showCallButton;
    private boolean showSmsButton;
    private boolean showBlockButton;
    private boolean showShareButton;

    /**
     * Replaced by a new list on every populate; entry i belongs to the i-th child added to the
     * carousel container.
     */
    private ArrayList<CarouselItem> carouselItems;
    private long lastClickTime = 0;
    private int selectedPosition = 0;

    /**
     * populate sets these from the option names, for example "phone" to Call, "quicksms" to
     * SmsQuick and "contact" to ContactSaveEdit.
     */
    public enum CarouselItemType {
        Call,
        SmsQuick,
        ContactSaveEdit,
        Sms,
        Settings,
        Share,
        Remind,
        Native,
        Block
    }

    /**
     * Callbacks for clicks on the different buttons in the carousel.
     */
    public interface CarousellItemClickListener {
        void onCallClick();

        /**
         * Receives the icon view that was tapped.
         */
        void onBlockClick(View v);

        void onSmsClick();

        void onQuickSmsClick();

        void onSaveContactClick();

        void onEditContactClick();

        void onSettingsClick();
    }

    /**
     * Creates a carousel view and populates it with the items from the client config.
     *
     * @param context       The context the view is used in
     * @param search        Search object for the contact
     * @param contactExists Whether the contact already exists
     * @param clickListener Receives the clicks on the carousel items, may be null
     */
    public CarouselView(final Context context, final String phoneNumber, String displayName,
                        String address,
                        boolean showCallButton, boolean showSmsButton, boolean showBlockButton,
                        boolean showShareButton,
                        Search search, boolean contactExists, CarousellItemClickListener clickListener) {
        super(context);

        this.context = context;
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
        this.address = address;
        this.showCallButton = showCallButton;
        this.showSmsButton = showSmsButton;
        this.showBlockButton = showBlockButton;
        this.showShareButton = showShareButton;
        this.search = search;
        this.contactExists = contactExists;
        this.clickListener = clickListener;

        // -1 tells populate to keep the config order and move no item.
        populate(-1);
    }

    /**
     * Drops one slot when any entry equals "block" and blocking is unavailable: from the first
     * match on, each slot is overwritten by its right neighbour, then copyOfRange cuts the last
     * slot. Example: {"phone","block","share"} becomes {"phone","share","share"} in place, and
     * {"phone","share"} is returned. The availability check runs only for "block" entries. When
     * nothing matches, the same array comes back untouched.
     */
    public String[] removeBlockOption(final String[] inputArray) {
        boolean remove = false;
        int i = 0;
        while (i < inputArray.length) {
            if ("block".equals(inputArray[i])
                    && CalldoradoUtils.isBlockingUnavailable(context)) {
                remove = true;
            }
            // Stopping one short keeps i + 1 inside the array; the last slot is cut off afterwards
            // anyway.
            if (remove && i < inputArray.length - 1) {
                inputArray[i] = inputArray[i + 1];
            }
            i++;
        }
        if (remove) {
            return Arrays.copyOfRange(inputArray, 0, inputArray.length - 1);
        }
        return inputArray;
    }


    /**
     * frozenItem is an index into the filtered option list whose entry moves to position 3, or -1
     * to keep config order. Each call throws away the previous views and item list and rebuilds
     * both, so calling it again reorders the carousel.
     */
    public void populate(final int frozenItem) {

        final ClientConfig config = CalldoradoApplication.getInstance(context).getConfig();
        String options = config.getCardOptions();

        // Remove quicksms from options below android M or without SMS permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !PermissionUtil.hasPermission(context, "android.permission.SEND_SMS")) {
            if (options != null) {
                // replaceAll takes a regular expression, but this pattern has no special
                // characters, so it removes each literal "quicksms," entry.
                options = options.replaceAll("quicksms,", "");
            }
        }

        // Remove the block option where blocking is unavailable
        String[] optionNames = removeBlockOption(options.split(","));


        // Swap the item at index 3 with the frozen item
        if (frozenItem != -1) {
            // With a frozenItem other than -1, the filtered list needs at least four names and
            // frozenItem must fall inside it, or the array access throws
            // ArrayIndexOutOfBoundsException. Example:
            // {"phone","message","contact","share","block"} with frozenItem 4 becomes
            // {"phone","message","contact","block","share"}.
            String value = optionNames[3];
            optionNames[3] = optionNames[frozenItem];
            optionNames[frozenItem] = value;
        }

        this.setHorizontalScrollBarEnabled(false);
        // Build view holding the carousel, in place of the one an earlier populate built
        removeAllViews();
        // A HorizontalScrollView accepts only one direct child, so without the removeAllViews
        // above, a second populate would fail when this inflate attaches the new layout.
        inflate(context, R.layout.carousel_view, CarouselView.this);
        LinearLayout place = (LinearLayout) findViewById(R.id.carousel_container);

        // List for holding the carousel items
        this.carouselItems = new ArrayList<>();

        // Generate and add an item to the carousel for each button set in the options
        for (int i = 0; i < optionNames.length; i++) {
            // Inflated with no parent; it joins the carousel only through place.addView at the end
            // of this iteration.
            final LinearLayout list_item = (LinearLayout) inflate(context, R.layout.carousel_list_item, null);
            final RelativeLayout layout = (RelativeLayout) list_item.findViewById(R.id.carousel_item);
            final CarouselItem item = new CarouselItem();

            final SvgFontView fontView = new SvgFontView(context);
            fontView.setTextColor(Color.WHITE);

            final int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_top_bottom);
            final LinearLayout itemcontainer = (LinearLayout) list_item.findViewById(R.id.carousel_item_container);
            // Left and right padding both come from the total item count, so every item gets the
            // same spacing; see getItemPadding for the numbers.
            itemcontainer.setPadding(getItemPadding(optionNames.length), padding, getItemPadding(optionNames.length), padding);

            final int imagePadding = context.getResources().getDimensionPixelSize(R.dimen.carousel_item_padding);
            fontView.setPadding(
                    imagePadding,
                    imagePadding,
                    imagePadding,
                    imagePadding
            );

            GradientDrawable grad = null;
            // A name that matches no case gets no gradient, icon or click handler and keeps a null
            // type, but its views and item are still added below.
            switch (optionNames[i]) {
                case "native":
                    grad = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            new int[]{
                                    config.getNativeColorStart(), config.getNativeColorEnd()
                            });
                    // Only this item takes its gradient colours from the config; the others use
                    // fixed colours.
                    fontView.setIcon("\uE907");
                    item.setType(CarouselItemType.Native);
                    break;
                case "contact":
                    grad = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            new int[]{
                                    Color.parseColor("#2e3192"), Color.parseColor("#8bfcfe")
                            });

                    // Show the edit icon for an existing contact, else the save icon
                    if (contactExists) {
                        fontView.setIcon("\uE913");

                    } else {
                        fontView.setIcon("\uE91D");
                    }

                    // The handler reads contactExists when tapped, while the icon above was chosen
                    // from its value during populate.
                    if (clickListener != null) {
                        fontView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (contactExists) {

                                    clickListener.onEditContactClick();
                                } else {
                                    clickListener.onSaveContactClick();
                                }
                            }
                        });
                    }
                    item.setType(CarouselItemType.ContactSaveEdit);
                    break;
                case "settings":
                    grad = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            new int[]{
                                    Color.parseColor("#383838"), Color.parseColor("#bdbdbd")
                            });
                    fontView.setIcon("\uE914");
                    if (clickListener != null) {
                        fontView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickListener.onSettingsClick();
                            }
                        });
                    }
                    break;
                case "share":
                    grad = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            new int[]{
                                    Color.parseColor("#55539a"), Color.parseColor("#815288")
                            });
                    fontView.setIcon("\uE92B");

                    if (clickListener != null) {
                        // Setting a listener makes the icon clickable, so taps are taken by this
                        // empty handler and go no further.
                        fontView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Share has no click action
                            }
                        });
                    }
                    item.setType(CarouselItemType.Share);
                    break;
                case "remind":
                    grad = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            new int[]{
                                    Color.parseColor("#55539a"), Color.parseColor("#815288")
                            });
                    fontView.setIcon("\uE904");

                    if (clickListener != null) {
                        // Same empty handler as for share: taps are consumed and nothing is
                        // called.
                        fontView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Remind has no click action
                            }
                        });
                    }
                    item.setType(CarouselItemType.Remind);
                    break;
                case "phone":
                    grad = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            new int[]{
                                    Color.parseColor("#00a8c5"), Color.parseColor("#73e9a9")
                            });
                    fontView.setIcon("\uE91E");
                    if (clickListener != null) {
                        fontView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickListener.onCallClick();
                            }
                        });
                    }
                    item.setType(CarouselItemType.Call);
                    break;
                case "message":
                    grad = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            new int[]{
                                    Color.parseColor("#fe9c88"), Color.parseColor("#f5d961")
                            });
                    fontView.setIcon("\uE909");
                    if (clickListener != null) {
                        fontView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickListener.onSmsClick();
                            }
                        });
                    }
                    item.setType(CarouselItemType.Sms);
                    break;
                case "quicksms":
                    grad = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            new int[]{
                                    Color.parseColor("#94c080"), Color.parseColor("#d1e26e")
                            });
                    fontView.setIcon("\uE908");
                    if (clickListener != null) {
                        fontView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickListener.onQuickSmsClick();
                            }
                        });
                    }
                    item.setType(CarouselItemType.SmsQuick);
                    break;
                case "block":
                    grad = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            new int[]{
                                    Color.parseColor("#f64848"), Color.parseColor("#f095ff")
                            });
                    fontView.setIcon("\uE936");
                    if (clickListener != null) {
                        fontView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickListener.onBlockClick(v);
                            }
                        });
                    }
                    item.setType(CarouselItemType.Block);
                    break;

            }
            CalldoradoUtils.applyViewStyle(context, fontView, true);
            final int radius = context.getResources().getDimensionPixelSize(R.dimen.carousel_item_radius);
            // The eight values are x and y radii for the four corners, from top-left clockwise,
            // giving equal rounded corners.
            if (grad != null) {
                grad.setCornerRadii(new float[] { radius, radius, radius, radius, radius,
                        radius, radius, radius });
                layout.setBackgroundDrawable(grad);
            }


            // Icon into the item layout, item into the container, then the same icon into the item
            // record, so list order matches on-screen order.
            layout.addView(fontView);
            place.addView(list_item);
            item.setView(fontView);
            carouselItems.add(item);

        }
    }


    /**
     * Calculates the horizontal padding of each item in the carousel
     *
     * @param amount The amount of items in the carousel
     * @return The calculated amount of pixels to pad each item in the carousel
     */
    public int getItemPadding(int amount) {
        // Counts above five are treated as six, so seven or eight items get the padding of six. A
        // count of zero would reach the divisions below and throw ArithmeticException; populate
        // calls this only inside its loop, so it always passes at least one.
        if (amount > 5) {
            amount = 6;
        }
        int itemSize = context.getResources().getDimensionPixelSize(R.dimen.carousel_item_size);
        itemSize *= amount;
        final int paddingSize = context.getResources().getDimensionPixelSize(R.dimen.card_view_margin_outer) * 2;
        final int max = CalldoradoUtils.getScreenWidth(context) - paddingSize;
        // Splits the width left after the icons over both sides of every item, so that many items
        // fill max exactly. Example: item size 48 px, outer margin 16 px, screen 1080 px, four
        // items: max = 1048, itemSize = 192, padding = 856 / 8 = 107, and 4 × (48 + 214) = 1048.
        int itemPadding = (max - itemSize) / (2 * amount);

        // Smaller padding when there are more than five items
        int paddingIfOversize = (max - itemSize) / (int) (1.5 * amount);
        // For six slots the divisor is (int)(1.5 × 6) = 9 instead of 12. With the numbers above,
        // padding is 760 / 9 = 84, and six items span 6 × (48 + 168) = 1296 px, wider than the
        // 1048 px available, so the row relies on horizontal scrolling.
        return amount <= 5
                ? itemPadding
                : paddingIfOversize;

    }

    /**
     * Pairs each built icon view with its item type; in the code shown, only populate writes these
     * fields.
     */
    public final class CarouselItem {
        private SvgFontView view;
        private CarouselItemType type;


        public final void setView(final SvgFontView view) {
            this.view = view;
        }


        public final void setType(final CarouselItemType type) {
            this.type = type;
        }


    }

    /**
     * Returns the internal list itself, not a copy. The next populate assigns a new list, so
     * references held from earlier keep the old items.
     */
    public ArrayList<CarouselItem> getCarouselItemList() {
        return this.carouselItems;
    }


}
