/*
 * Shows a list of CardItem entries as CardViews in a RecyclerView. onCreateViewHolder inflates a
 * layout chosen by view type, and CardViewHolder caches that layout's child views and applies
 * theme colours. onBindViewHolder either puts the item's own view into the card or fills the
 * header, body, icon and content slots. It then adds the action icons when the client config
 * enables them, sets the margins, and records the card by position. Any exception during a bind is
 * caught and logged with the card type last stored in the client config.
 */
package com.calldorado.android.ui.CardList;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.XMLAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds CardItem entries to CardView holders. An item's type serves as both its view type and
 * its item id.
 */
public final class CardRecyclerAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private ArrayList<CardItem> cards;
    /**
     * Maps each bound position to the CardView last bound there. Holders are recycled, so one
     * CardView can end up under several positions.
     */
    private Map<Integer, CardView> cardHolderMap;
    /**
     * Fetched once, at construction. Binding a self-viewed card stores its type here, and the
     * catch block reads it back. The logged type is therefore the last one stored, not always the
     * type of the failing item.
     */
    private ClientConfig clientConfig;
    /**
     * Looks up the child views once for each inflated card. Both layouts chosen in
     * onCreateViewHolder must provide these ids, because headerText and bodyText get their colours
     * right away.
     */
    public static final class CardViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView headerText;
        TextView bodyText;
        FrameLayout largeImageLayout;
        FrameLayout smallImageLayout;
        FrameLayout ratingLayout;
        LinearLayout textLayout;
        FrameLayout actionLeftLayout;
        FrameLayout actionRightLayout;
        /**
         * Left null until the first bind, which copies the card's original margins here so that
         * later binds can restore them.
         */
        int[] defaultMargins;

        public CardViewHolder(final CardView cardView, Activity context) {
            super(cardView);
            this.cardView = cardView;
            headerText = (TextView) cardView.findViewById(R.id.card_listitem_tvheader);
            bodyText = (TextView) cardView.findViewById(R.id.card_listitem_tvbody);
            largeImageLayout = (FrameLayout) cardView.findViewById(R.id.card_listitem_imagelarge);
            smallImageLayout = (FrameLayout) cardView.findViewById(R.id.card_listitem_imagesmall);
            ratingLayout = (FrameLayout) cardView.findViewById(R.id.card_listitem_ratinglayout);
            textLayout = (LinearLayout) cardView.findViewById(R.id.card_listitem_textlayout);
            actionLeftLayout = (FrameLayout) cardView.findViewById(R.id.action_left);
            actionRightLayout = (FrameLayout) cardView.findViewById(R.id.action_right);


            this.cardView.setCardBackgroundColor(XMLAttributes.getInstance(context).getCardBackgroundColor());
            headerText.setTextColor(XMLAttributes.getInstance(context).getCardHeaderTextColor());
            bodyText.setTextColor(XMLAttributes.getInstance(context).getCardBodyTextColor());


        }
    }
    /**
     * The list is stored as given, so changes to it appear at the next bind once the RecyclerView
     * is notified. Calling cards.size() in the log means cards must not be null.
     */
    public CardRecyclerAdapter(Activity activity, ArrayList<CardItem> cards) {
        DebugLog.debug("CardRecyclerAdapter", "RecyclerAdapter constructor cards.size = " + cards.size());
        this.cards = cards;
        this.activity = activity;
        this.cardHolderMap = new HashMap<>();
        this.clientConfig = CalldoradoApplication.getInstance(activity).getClientConfig();
    }

    /**
     * True when either action icon is set. These are the same two views that onBindViewHolder
     * places in the left and right action slots.
     */
    public final boolean hasIcon(int position) {
        return cards.get(position).getPrimaryIcon() != null || cards.get(position).getSecondaryIcon() != null;
    }

    @Override
    public final int getItemViewType(int position) {
        // The type picks the layout in onCreateViewHolder. A holder is therefore only rebound to
        // items of the same type.
        return cards.get(position).getType();
    }

    @Override
    public final long getItemId(int position) {
        // Two items of the same type report the same id.
        return cards.get(position).getType();
    }

    /** A card's view, taken out of the holder that showed it before, so that it can be added. */
    private static View detached(View view) {
        // A View can have only one parent, and addView throws IllegalStateException if the view
        // still has one. Item views survive across binds and may still sit in the holder that
        // showed them before.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CardViewHolder instances.
        final CardViewHolder cardViewHolder = (CardViewHolder) holder;
        try {
            final CardItem item = cards.get(position);

            // These card types supply a complete view of their own
            if (item.getType() == 410
                    || item.getType() == 480
                    || item.getType() == 420
                    || item.getType() == 400
                    || item.getType() == 351
                    || item.getType() == 500
                    || item.getType() == 360
                    || item.getType() == 490) {
                // Recorded so that the catch block can log which self-viewed type was bound last.
                clientConfig.setCardType(item.getType());
                DebugLog.debug("CardRecyclerAdapter", "cardView at position: " + position + " not null type = " + item.getType());


                if (item.getView() != null) {
                    // This replaces the inflated header, body and icon children. That is
                    // acceptable only because holders of this type are never rebound to other
                    // types. If getView() is null, the holder keeps whatever it showed before.
                    cardViewHolder.cardView.removeAllViews();
                    cardViewHolder.cardView.addView(detached(item.getView()));
                }
            } else {

                // A null or empty title uses GONE, so the header takes no space. The same rule
                // applies to the body below.
                if (item.getTitle() != null && !item.getTitle().isEmpty()) {
                    cardViewHolder.headerText.setText(item.getTitle());
                    cardViewHolder.headerText.setVisibility(View.VISIBLE);

                } else {
                    cardViewHolder.headerText.setVisibility(View.GONE);
                }
                if (item.getBodyText() != null && !item.getBodyText().isEmpty()) {
                    cardViewHolder.bodyText.setText(item.getBodyText());
                    cardViewHolder.bodyText.setVisibility(View.VISIBLE);
                } else {
                    cardViewHolder.bodyText.setVisibility(View.GONE);
                }

                // Type 510, which CardAction gives to "facts", starts collapsed to three lines
                // ending in an ellipsis.
                if (item.getType() == 510) {
                    cardViewHolder.bodyText.setMaxLines(3);
                    cardViewHolder.bodyText.setEllipsize(TextUtils.TruncateAt.END);
                }

                if (item.getIconLayout() != null) {
                    DebugLog.debug("CardRecyclerAdapter", "iconLarge at position: " + position + " not null type = " + item.getType());

                    cardViewHolder.largeImageLayout.removeAllViews();
                    cardViewHolder.largeImageLayout.addView(detached(item.getIconLayout()));
                    cardViewHolder.largeImageLayout.setVisibility(View.VISIBLE);

                } else {
                    cardViewHolder.largeImageLayout.setVisibility(View.GONE);
                }

                if (item.getColoredIconLayout() != null) {
                    DebugLog.debug("CardRecyclerAdapter", "iconSmall at position: " + position + " not null type = " + item.getType());

                    // The small icon becomes clickable only for SECOND items. Otherwise its
                    // listener is cleared so that a recycled holder does not keep the previous
                    // item's click.
                    if (null != item.getListener() && item.getPosition() == CardItem.ItemKind.SECOND) {
                        cardViewHolder.smallImageLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                item.getListener().onItemClicked(item);
                            }
                        });
                    } else {
                        cardViewHolder.smallImageLayout.setOnClickListener(null);
                    }
                    cardViewHolder.smallImageLayout.removeAllViews();
                    cardViewHolder.smallImageLayout.addView(detached(item.getColoredIconLayout()));
                    cardViewHolder.smallImageLayout.setVisibility(View.VISIBLE);

                } else {
                    cardViewHolder.smallImageLayout.setVisibility(View.GONE);
                }

                // The content layout goes into the rating slot, and the slot is hidden when there
                // is none.
                if (item.getContentLayout() == null) {
                    cardViewHolder.ratingLayout.setVisibility(View.GONE);
                } else {
                    cardViewHolder.ratingLayout.removeAllViews();
                    cardViewHolder.ratingLayout.addView(detached(item.getContentLayout()));
                    cardViewHolder.ratingLayout.setVisibility(View.VISIBLE);
                }

                cardViewHolder.textLayout.setGravity(Gravity.CENTER_VERTICAL);
                // The card's view id becomes its adapter position. For example, the card at
                // position 2 gets id 2.
                cardViewHolder.cardView.setId(position);


                if (item.getType() == 510) {
                    // Toggles the body text between three lines and full length
                    cardViewHolder.textLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A null ellipsize means the text is expanded. Right after a bind the
                            // ellipsize is END, so the first click sets unlimited lines and clears
                            // the ellipsize, and the second click collapses the text again.
                            if (cardViewHolder.bodyText.getEllipsize() == null) {
                                cardViewHolder.bodyText.setMaxLines(3);
                                cardViewHolder.bodyText.setEllipsize(TextUtils.TruncateAt.END);
                            } else {
                                cardViewHolder.bodyText.setMaxLines(Integer.MAX_VALUE);
                                cardViewHolder.bodyText.setEllipsize(null);
                            }
                        }
                    });
                } else {
                    // Only FIRST items make the whole card clickable. Other items get a null
                    // listener, so a recycled card does not fire for the wrong item.
                    if (null != item.getListener() && item.getPosition() == CardItem.ItemKind.FIRST) {
                        cardViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                item.getListener().onItemClicked(item);
                            }
                        });
                    } else {
                        cardViewHolder.cardView.setOnClickListener(null);
                    }
                }


            }

            // The flag is read fresh from the application here, not from the cached clientConfig.
            // Both slots call onItemActionClicked with the same item, so the listener cannot tell
            // left from right.
            if (CalldoradoApplication.getInstance(activity).getClientConfig().isCardActionsEnabled()) {
                if (item.getPrimaryIcon() != null) {
                    cardViewHolder.actionLeftLayout.removeAllViews();
                    cardViewHolder.actionLeftLayout.addView(detached(item.getPrimaryIcon()));
                    cardViewHolder.actionLeftLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.getListener() != null) {
                                item.getListener().onItemActionClicked(item);
                            }
                        }
                    });
                }

                if (item.getSecondaryIcon() != null) {
                    cardViewHolder.actionRightLayout.removeAllViews();
                    cardViewHolder.actionRightLayout.addView(detached(item.getSecondaryIcon()));
                    cardViewHolder.actionRightLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.getListener() != null) {
                                item.getListener().onItemActionClicked(item);
                            }
                        }
                    });
                }
            }

            // RecyclerView gives each child RecyclerView.LayoutParams, which extends
            // MarginLayoutParams, so this cast holds for cards attached by the RecyclerView.
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) cardViewHolder.cardView.getLayoutParams();
            // The margins are captured before the first change. Otherwise a holder that was first
            // bound as the last card would "restore" the outer margin.
            if (cardViewHolder.defaultMargins == null) {
                cardViewHolder.defaultMargins = new int[]{marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, marginParams.bottomMargin};
            }
            // The last card gets the outer margin on every side
            if (position == cards.size() - 1)
            {
                // Only the last position gets the outer margin. Other positions get back the
                // margins the holder had before its first bind.
                int margin = activity.getResources().getDimensionPixelSize(R.dimen.card_view_margin_outer);

                // For example, with 5 cards only position 4 gets the outer dimension on all four
                // sides. Positions 0 to 3 get the margins they had before their first bind.
                marginParams.setMargins(margin, margin, margin, margin);

                // Changing the fields of the layout params does not start a layout pass by itself,
                // so one is requested.
                cardViewHolder.cardView.requestLayout();
            } else {
                marginParams.setMargins(cardViewHolder.defaultMargins[0], cardViewHolder.defaultMargins[1],
                        cardViewHolder.defaultMargins[2], cardViewHolder.defaultMargins[3]);
                cardViewHolder.cardView.requestLayout();
            }

            DebugLog.debug("CardRecyclerAdapter", "Saving in map..  position = " + position + ",      cardHolderMap.size() = " + cardHolderMap.size());

            // A later bind at the same position overwrites the earlier entry.
            cardHolderMap.put(position, cardViewHolder.cardView);



        } catch (Exception e) {
            // An exception leaves the holder with whatever steps finished before it. The error is
            // logged rather than rethrown, so the list keeps scrolling.
            e.printStackTrace();
            DebugLog.error("CardRecyclerAdapter", "cardType " + clientConfig.getCardType());
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        CardView v;
        // View type 330, the id CardAction gives to "reengagement", gets its own layout. Every
        // other type shares the generic one. Both layouts must have a CardView as their root,
        // because of the cast.
        if (viewType == 330) {

            v = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_list_item_reengagement, parent, false);
        } else {

            v = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_generic_list_item, parent, false);
        }


        // The activity is passed so that the holder can read theme colours from XMLAttributes.
        return new CardViewHolder(v, activity);
    }

    @Override
    public final int getItemCount() {
        return cards.size();
    }

    /**
     * This only swaps the list reference. RecyclerView rebinds only after the adapter is notified
     * of the change.
     */
    public final void setCards(ArrayList<CardItem> cards) {
        this.cards = cards;
    }
}
