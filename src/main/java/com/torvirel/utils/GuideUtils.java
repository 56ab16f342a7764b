/*
 * Shows a full-window guide overlay that points at one target view and loops an animation until it
 * is dismissed. The constructor inflates the overlay and wires its button. setGuide measures the
 * target, attaches the overlay to the decor view and positions the button frame, then after layout
 * starts a chain: the hint rises, the button pulses, the hint falls back and the rise repeats.
 * removeGuide, called directly or from the button click, detaches the overlay and stops the
 * animators kept in fields.
 */
package com.torvirel.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obbetia.icast.mobile.R;

public class GuideUtils {
    private View guideView;
    private ObjectAnimator objectAnimatorUP;
    private ObjectAnimator objectAnimatorDown;
    private AnimatorSet animatorSetScale;
    private FrameLayout decorView;
    private Activity activity;
    private ImageView guideButton;
    private ImageView guideHint;
    private ImageView guideQuan;
    private OnGuideClickListener onGuideClickListener;
    private FrameLayout guideViwButton;
    private boolean isSet = false;

    /**
     * Called with the clicked guide button, just before the overlay is removed.
     */
    public interface OnGuideClickListener {
        void onGuideClick(View v);
    }


    public GuideUtils(Activity activity) {
        this.activity = activity;
        guideView = LayoutInflater.from(activity).inflate(R.layout.guide_view, null);
        decorView = (FrameLayout) activity.getWindow().getDecorView();
        guideView.setVisibility(View.VISIBLE);
        guideButton = guideView.findViewById(R.id.image_guide_button);
        guideHint = guideView.findViewById(R.id.image_guide_hint);
        guideQuan = guideView.findViewById(R.id.image_guide_quan);
        guideViwButton = guideView.findViewById(R.id.guide_view_button_fl);
        // Returning true consumes every touch on the overlay, so taps do not reach the activity
        // underneath.
        guideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onGuideClickListener!=null){
                    onGuideClickListener.onGuideClick(view);
                }
                // Runs after the listener, whether or not a listener is set.
                removeGuide();
            }
        });
    }

    /**
     * v must already be laid out, since its window position and measured height place the button
     * frame; each call builds new animators into the fields.
     */
    public void setGuide(View v) {

        int[] onScreenPos = new int[2];
        v.getLocationInWindow(onScreenPos);
        // For example, 1920 from getDpi with a target at y 1500 and height 120 gives bottom 300.
        int bottom = ScreenUtils.getDpi(activity) - onScreenPos[1] - v.getMeasuredHeight();
        if (guideHint != null) {
            //default 默认显示不动的位置
            guideHint.setTranslationY(0);
        }
        guideView.setVisibility(View.VISIBLE);
        // Removing first lets setGuide run again without adding a view that already has a parent,
        // which addView rejects, and puts the overlay last so it draws on top.
        decorView.removeView(guideView);
        decorView.addView(guideView);
        // The cast requires the frame's parent in guide_view to be a RelativeLayout.
        RelativeLayout.LayoutParams relLaPa = (RelativeLayout.LayoutParams) guideViwButton.getLayoutParams();
        relLaPa.bottomMargin = bottom;
        guideViwButton.setLayoutParams(relLaPa);

        //获取 guideHint 的高度，需要用post()
        guideHint.post(new Runnable() {
            @Override
            public void run() {
                // With bottom 300 and a hint 100 px high, riseHeight is 180, so the hint rises
                // from translation 0 to -180.
                int riseHeight = bottom - guideHint.getMeasuredHeight() - 20;
                //按钮距离底部太近时，箭头图片可能被压缩或不显示，这里下移半个图片高度
                if (riseHeight <= 0) {
                    // With bottom 100 and hint 100, riseHeight is -20, so the hint starts at 50
                    // and the rise ends at 20.
                    guideHint.setTranslationY(guideHint.getMeasuredHeight() / 2);
                }
                final float startPoint = guideHint.getTranslationY();
                objectAnimatorUP = ObjectAnimator.ofFloat(guideHint, "translationY",
                        guideHint.getTranslationY(), -riseHeight);
                objectAnimatorUP.setDuration(1000);
                objectAnimatorUP.start();

                animatorSetScale = new AnimatorSet();
                animatorSetScale.playTogether(ObjectAnimator.ofFloat(guideButton, "scaleX", 1.0f, 0.95f, 1.0f),
                        ObjectAnimator.ofFloat(guideButton, "scaleY", 1.0f, 0.95f, 1.0f));


                animatorSetScale.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startAnimDown(guideHint, startPoint);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // The chain runs rise, pulse, fall, rise again, with no end of its own;
                // removeGuide stops it by removing these listeners.
                objectAnimatorUP.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animatorSetScale.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
    }



    /**
     * Built each cycle so it starts from the hint's current translation; the old animator's
     * listener is dropped before the field is replaced.
     */
    private void startAnimDown(ImageView iv, float startPoint) {
        float nowPoint = iv.getTranslationY();
        if (objectAnimatorDown != null) {
            objectAnimatorDown.removeAllListeners();
        }
        objectAnimatorDown = ObjectAnimator.ofFloat(iv, "translationY",
                nowPoint, startPoint);
        objectAnimatorDown.setDuration(1000);
        objectAnimatorDown.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Reads the field when called, so it restarts the latest up animator; that
                // animator's start value equals startPoint, so the loop has no jump.
                objectAnimatorUP.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimatorDown.start();
    }

    /**
     * Each animator is null-checked, so this can run before the posted setup has executed.
     * The listeners are removed before cancel, whose end callback would otherwise restart the
     * next step.
     */
    public void removeGuide() {
        if (guideView != null) {
            decorView.removeView(guideView);
        }
        if (animatorSetScale != null) {
            animatorSetScale.removeAllListeners();
            animatorSetScale.cancel();
            animatorSetScale.end();
        }
        if (objectAnimatorUP != null) {
            objectAnimatorUP.removeAllListeners();
            objectAnimatorUP.cancel();
            objectAnimatorUP.end();
        }
        if (objectAnimatorDown != null) {
            objectAnimatorDown.removeAllListeners();
            objectAnimatorDown.cancel();
            objectAnimatorDown.end();
        }
    }

    /**
     * Read only at click time, so it may be set before or after setGuide; with null, a click just
     * removes the overlay.
     */
    public void setOnGuideClickListener(OnGuideClickListener onGuideClickListener) {
        this.onGuideClickListener = onGuideClickListener;
    }
}
