/*
 * Shows a draggable badge as a system overlay window, with a close target docked at the bottom of
 * the screen, and removes both when the badge is tapped, dropped on the bottom strip or the home
 * key is pressed. show builds both views once, places the badge from the position saved in
 * ClientConfig, and installs a touch listener that moves, snaps and dismisses it. All state is
 * static and shared: touch handling and the snap animations both change windowParams, and
 * removeViews nulls badgeView and closeView so a later show call can build them again.
 * ScreenMetrics.initialize must run before the drag bounds are computed.
 */
package com.calldorado.android.search_dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.PermissionUtil;

import java.util.Calendar;

public class BadgeOverlay {
	static final String TAG = BadgeOverlay.class.getSimpleName();
	/**
	 * Set true when show builds the views, and set false only after the badge window is removed
	 * without an exception.
	 */
	public static boolean isShowing = false;
	static boolean isCloseAreaActive = false;
	/**
	 * Set on a release inside the bottom strip; the snap animations check it on every frame and
	 * stop once it is true.
	 */
	static boolean isDismissed = false;
	/**
	 * Set true whenever a touch point lies above the bottom strip one icon tall; nothing in this
	 * class sets it back to false.
	 */
	static boolean isDraggedUp = false;

	static WindowManager windowManager;
	private static WindowManager closeWindowManager;
	static WindowManager.LayoutParams windowParams;
	private static WindowManager.LayoutParams closeParams;

	public static View badgeView, closeView;
	static ImageView badgeIcon, closeIcon;
	/**
	 * Window offsets for the badge: CENTER_X is the right-hand limit, MIN_X the left-hand one, and
	 * MIN_Y and MAX_Y the vertical limits; animationStepSize is the per-frame move of the snap
	 * animation.
	 */
	static int CENTER_X,
			MIN_X,
			MIN_Y, MAX_Y, animationStepSize;
	static HomeKeyWatcher mHomeWatcher;


	/**
	 * Builds and attaches the overlay only when no badge exists and overlay permission is granted,
	 * so repeated calls while it is shown do nothing.
	 */
	public static void show(final Activity activity)
	{
		if(badgeView == null && PermissionUtil.hasOverlayPermission(activity))
		{
			ScreenMetrics.initialize(activity);

			mHomeWatcher = new HomeKeyWatcher(activity);
			// On the home key, a fade-out is set on the badge icon; when it ends, the watcher is
			// unregistered and both views are removed.
			mHomeWatcher.setListener(new HomeKeyWatcher.OnHomeKeyListener()
			{
				@Override
				public final void onHomePressed()
				{
					Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
					fadeOut.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public final void onAnimationStart(Animation animation)
						{
						}

						@Override
						public final void onAnimationEnd(Animation animation)
						{
							stopHomeKeyWatch();
							hide();
						}

						@Override
						public final void onAnimationRepeat(Animation animation)
						{
						}
					});

					badgeIcon.setAnimation(fadeOut);
				}
			});

			// A failed registration is only printed, so the badge is still shown but does not
			// react to the home key.
			try
			{
				mHomeWatcher.register();
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			isShowing = true;

			badgeView = new BadgeView(activity);
			closeView = new CloseView(activity);
			closeIcon = closeView.findViewById(1004);
			badgeIcon = badgeView.findViewById(1001);
			Animation close_circle_outer_anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
			// When the fade-in ends, the icon pulses, scaling between 100% and 90% around its
			// centre and reversing forever; the later setDuration wins, so each half cycle lasts
			// 500 ms.
			close_circle_outer_anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{

					if(badgeIcon != null)
					{
						DebugLog.d(TAG, "wicPulseAnimation shouldAnimate=true");
						ScaleAnimation sa = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
						sa.setDuration(300);

						sa.setDuration(500);
						sa.setRepeatCount(-1);
						sa.setRepeatMode(Animation.REVERSE);
						sa.setInterpolator(new AccelerateDecelerateInterpolator());
						badgeIcon.startAnimation(sa);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}
			});
			badgeIcon.setAnimation(close_circle_outer_anim);
			final ClientConfig clientConfig = CalldoradoApplication.getInstance(activity).getClientConfig();

			// Drag bounds, as offsets from the centre of the screen
			badgeView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// With a 1080 x 1920 screen and a 150 px badge: CENTER_X = 540 - 75 = 465, MIN_X = 540
			// - 1080 + 75 = -465, MIN_Y = 960 - 1920 + 150 = -810 and MAX_Y = 960 - 150 = 810.
			CENTER_X = ScreenMetrics.getWidth()/2 - badgeView.getMeasuredWidth()/2;
			MIN_X = ScreenMetrics.getWidth()/2 - ScreenMetrics.getWidth()
					+ badgeView.getMeasuredWidth()/2;
			MIN_Y = ScreenMetrics.getHeight()/2 - ScreenMetrics.getHeight()
					+ badgeView.getMeasuredHeight();
			MAX_Y = ScreenMetrics.getHeight()/2 - badgeView.getMeasuredHeight();

			// A value of -1 means no saved position, so the badge starts at the right limit, 120
			// dp above MAX_Y (810 - 240 = 570 at density 2).
			if(clientConfig.getBadgeRawY() == -1)
			{
				windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				windowParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						CENTER_X,
						MAX_Y - (activity != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, activity.getResources().getDisplayMetrics())) : 0),
						CalldoradoUtils.getOverlayWindowType(),
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);

			} else
			{
				// Calculate the last position of the badge before the view was dismissed and
				// if it was dismissed in the closeArea (bottom 120dp of the screen), move it up
				// out of the way before showing it.
				final float currentCallerIdYPosition = clientConfig.getBadgeRawY();
				Display display = activity.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int maxY = size.y;
				DebugLog.d(TAG, "maxY = " + maxY);
				int closeAreaHeight = CalldoradoUtils.dpToPx(120, activity);
				DebugLog.d(TAG, "closeAreaHeight = " + closeAreaHeight);
				int closeAreaLimit = maxY - closeAreaHeight;
				DebugLog.d(TAG, "CloseareaLimit = " + closeAreaLimit);
				DebugLog.d(TAG, "currentY = " + currentCallerIdYPosition);
				// For a 1920 px display and a 240 px close area the limit is 1680, so a saved raw
				// Y of 1750 counts as inside and restores to the default height, while 1500
				// restores the saved window y.
				final boolean inCloseArea = currentCallerIdYPosition > closeAreaLimit;
				DebugLog.d(TAG, "inCloseArea " + inCloseArea);

				int positionRestore = inCloseArea ? (MAX_Y - (activity != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, activity.getResources().getDisplayMetrics())):0)) : clientConfig.getBadgeY();
				windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				windowParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						CENTER_X,
						positionRestore,
						CalldoradoUtils.getOverlayWindowType(),
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);

			}
			windowManager.addView(badgeView, windowParams);

			// The close target is a second overlay pinned to the bottom by gravity; it is attached
			// once and hidden, and touch handling toggles its visibility instead of adding and
			// removing it.
			closeWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			closeParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					CalldoradoUtils.getOverlayWindowType(),
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			closeParams.gravity = Gravity.BOTTOM;
			closeWindowManager.addView(closeView, closeParams);
			closeWindowManager.updateViewLayout(closeView, closeParams);
			closeView.setVisibility(View.GONE);

			badgeIcon.setOnTouchListener(new View.OnTouchListener()
			{
				// The window position, raw touch point and time captured at ACTION_DOWN;
				// ACTION_MOVE and ACTION_UP measure against them.
				private int initialX;
				private int initialY;
				private float touchDownX;
				private float touchDownY;
				private long touchDownTime;

				@Override
				public boolean onTouch(final View v, final MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						{
							initialX = windowParams.x;
							initialY = windowParams.y;
							touchDownX = event.getRawX();
							touchDownY = event.getRawY();
							touchDownTime = Calendar.getInstance().getTimeInMillis();

							// Unless isCloseAreaActive is set, the close target grows from its
							// bottom edge over 300 ms.
							if(isCloseAreaActive)
							{
								if(closeView != null)
								{
									closeView.setVisibility(View.GONE);
								}
							} else
							{
								closeView.setVisibility(View.VISIBLE);
								ScaleAnimation openAnimation = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
								openAnimation.setDuration(300);
								closeIcon.startAnimation(openAnimation);
							}
							if(event.getRawY() <= ScreenMetrics.getHeight() - badgeIcon.getHeight())
							{
								isDraggedUp = true;
							}
							break;
						}
						case MotionEvent.ACTION_UP:
						{
							long endTime = Calendar.getInstance().getTimeInMillis();
							float releaseX = event.getRawX();
							float dragDistanceX = releaseX - touchDownX;
							long diffTime = endTime - touchDownTime;

							// A short tap opens the caller id screen
							if(diffTime < 100)
							{
								try
								{

									// The home watcher is unregistered before the activity starts;
									// startActivityIfNeeded with REORDER_TO_FRONT brings an
									// existing CallerIdActivity forward, and the overlay is
									// removed whether or not the launch throws.
									mHomeWatcher.unregister();
									Intent intent = new Intent(activity, CallerIdActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									activity.startActivityIfNeeded(intent, 0);
									hide();
								} catch(Exception e)
								{
									hide();
									e.printStackTrace();
								}

							}

							// Any release under 200 ms after touch-down, with horizontal travel
							// other than exactly 150 px, stops the watch and removes the views,
							// ending the event here, so a tap under 100 ms also reaches this
							// point; stopHomeKeyWatch catches the exception thrown when a receiver
							// is unregistered a second time.
							if(Math.abs(dragDistanceX) > 150 && diffTime < 200)
							{
								stopHomeKeyWatch();
								hide();
								break;
							} else if(Math.abs(dragDistanceX) < 150 && diffTime < 200)
							{
								stopHomeKeyWatch();
								hide();
								break;
							}


							// Both values are saved: show compares the raw screen Y with the close
							// area, and restores the window y.
							clientConfig.setBadgeRawY(event.getRawY());
							clientConfig.setBadgeY(windowParams.y);

							if(!isCloseAreaActive)
							{
								float releaseY = event.getRawY();
								int ptY = (int) releaseY;
								// A release whose raw Y falls in the bottom strip one icon tall
								// dismisses the badge; the views are removed and closeView becomes
								// null, and the later uses in this handler check it for null.
								if(ptY >= ScreenMetrics.getHeight() - badgeIcon.getHeight())
								{
									isDismissed = true;
									stopHomeKeyWatch();
									removeViews();
								} else
								{
									isDismissed = false;
								}

								if(closeView != null)
								{
									closeView.setVisibility(View.VISIBLE);
								}

							}

							if(closeView != null)
							{
								closeView.setVisibility(View.GONE);
							}

							if(event.getRawY() <= ScreenMetrics.getHeight() - badgeIcon.getHeight())
							{
								isDraggedUp = true;
							}

							// Snap the badge to the nearest side of the screen
							int screenMiddle = ScreenMetrics.getWidth() / 2;
							if(screenMiddle > (int) event.getRawX())
							{
								DebugLog.d(TAG, "ACTION UP - RUN LEFT");
								if(badgeView != null && badgeIcon != null && !isDismissed)
								{
									DebugLog.d(TAG, "Animating to left edge " + true + ", windowParams.x=" + windowParams.x);

									final Handler handler = new Handler();
									// The step starts at 1 dp and doubles every 16 ms frame,
									// clamped at MIN_X. At density 2, moving left from x = 0
									// covers 2, 6, 14, 30, 62, 126, 254 and then 510 px, so the
									// badge reaches -465 on the eighth frame.
									animationStepSize = activity != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics())) : 0;
									handler.postDelayed(new Runnable()
									{
										@Override
										public final void run()
										{
											if(windowParams.x > MIN_X && !isDismissed)
											{

												DebugLog.d(TAG, "AnimationStepSize=" + animationStepSize);
												windowParams.x = Math.max(MIN_X, windowParams.x - animationStepSize);
												animationStepSize = animationStepSize * 2;

												if(badgeView != null)
												{
													windowManager.updateViewLayout(badgeView, windowParams);
													// The loop is posted again only while badgeView
													// exists, so it ends once the views are removed.
													handler.postDelayed(this, 16);
												}
											} else
											{
												// At the edge, or once dismissed, the loop stops
												// posting itself and the step is set to 15 dp; the
												// next snap sets it back to 1 dp.
												animationStepSize = activity != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, activity.getResources().getDisplayMetrics())) : 0;
											}
										}
									}, 16);

								}
							} else
							{
								if(screenMiddle <= (int) event.getRawX())
								{
									DebugLog.d(TAG, "ACTION UP - RUN RIGHT");
									if(badgeView != null && badgeIcon != null && !isDismissed)
									{
										DebugLog.d(TAG, "Animating to left edge " + false + ", windowParams.x=" + windowParams.x);

										final Handler handler = new Handler();
										animationStepSize = activity != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics())) : 0;
										handler.postDelayed(new Runnable()
										{
											@Override
											public final void run()
											{
												// Mirrors the left snap, stepping up to CENTER_X,
												// the right-hand limit.
												if(windowParams.x < CENTER_X && !isDismissed)
												{
													windowParams.x = Math.min(CENTER_X, windowParams.x + animationStepSize);
													animationStepSize = animationStepSize * 2;

													if(badgeView != null)
													{
														windowManager.updateViewLayout(badgeView, windowParams);
														handler.postDelayed(this, 16);
													}
												} else
												{
													animationStepSize = activity != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, activity.getResources().getDisplayMetrics())) : 0;
												}
											}
										}, 16);
									}
								}
							}
							break;
						}
						case MotionEvent.ACTION_MOVE:
						{
							// The window follows the finger by the raw distance moved since
							// ACTION_DOWN and is then clamped; for example, initialX 465 and a
							// 1000 px drag to the left give -535, which is clamped to MIN_X =
							// -465.
							windowParams.x = initialX + (int) (event.getRawX() - touchDownX);
							windowParams.y = initialY + (int) (event.getRawY() - touchDownY);

							if(windowParams.x > CENTER_X)
							{
								windowParams.x = CENTER_X;
							} else
							{
								if(windowParams.x < MIN_X)
								{
									windowParams.x = MIN_X;
								}
							}


							if(windowParams.y < MIN_Y)
							{
								windowParams.y = MIN_Y;
							} else
							{
								if(windowParams.y > MAX_Y)
								{
									windowParams.y = MAX_Y;
								}
							}


							windowManager.updateViewLayout(badgeView, windowParams);

							if(event.getRawY() >= ScreenMetrics.getHeight() - badgeIcon.getHeight())
							{
								if(isDraggedUp)

								{

								}
							} else
							{
								isDraggedUp = true;
							}
							break;
						}
						// Other actions, ACTION_CANCEL among them, are not consumed, so no
						// position is saved and no snap runs for them.
						default:
							return false;
					}

					return true;
				}
			});
		}
	}


	/**
	 * Each window is removed in its own try, so a failure on the badge still lets the close target
	 * go; both fields are nulled afterwards in every case, which lets show build the overlay
	 * again.
	 */
	static void removeViews()
	{
		if(badgeView != null)
		{
			try
			{
				windowManager.removeViewImmediate(badgeView);
				isShowing = false;

			} catch(IllegalArgumentException e)
			{
				DebugLog.e(TAG, "IllegalArgumentException", e);
			} catch(Exception e)
			{
				DebugLog.e(TAG, "Exception", e);
			}
		}

		if(closeView != null)
		{
			try
			{
				closeWindowManager.removeViewImmediate(closeView);
			} catch(IllegalArgumentException e)
			{
				DebugLog.e(TAG, "IllegalArgumentException", e);
			} catch(Exception e)
			{
				DebugLog.e(TAG, "Exception", e);
			}
		}

		badgeView = null;
		closeView = null;
	}

	public static void stopHomeKeyWatch()
	{
		try
		{
			if(mHomeWatcher != null)
			{
				mHomeWatcher.unregister();
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes the views without unregistering the home watcher; callers that also need that call
	 * stopHomeKeyWatch or unregister first.
	 */
	public static void hide()
	{
		removeViews();
	}
}
