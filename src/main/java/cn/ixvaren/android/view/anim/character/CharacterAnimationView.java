/*
 * Shows a text as a list of TextViews built from it by ViewHelper and animates them through a
 * Handler loop that animates one view at a time and then all views together. Settings come from
 * XML attributes in init or from setters, which pass style values to ViewHelper and animation
 * values to AnimationHelper. initView must run before startAnimation or stopAnimation, because it
 * builds characterViewList and creates the Handler and Runnable through setupAnimation. Once
 * initView has run, the size, color and font setters rebuild the views.
 */
package cn.ixvaren.android.view.anim.character;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.R;
import cn.ixvaren.android.view.anim.character.enums.AnimSpeed;
import cn.ixvaren.android.view.anim.character.enums.LoopAnim;
import cn.ixvaren.android.view.anim.character.enums.TextAnim;
import cn.ixvaren.android.view.anim.character.helper.AnimationHelper;
import cn.ixvaren.android.view.anim.character.helper.ViewHelper;

import java.util.List;

public class CharacterAnimationView extends LinearLayout {
    private ViewHelper viewHelper;
    private AnimationHelper animationHelper;
    private Context context;
    /**
     * Kept so initView can set the background again after it removes all children.
     */
    private int BackgroundColor;
    /**
     * Read by initView to build the character views, so a new value shows only after the next
     * initView.
     */
    private String Text;
    // if layout already initialized before,most of the time is when change layout param after layout initialized
    private boolean isInitialized = false;
    private Handler mLoopHandler;
    private Runnable mLoopRunnable;
    private List<TextView> characterViewList;
    private int currentIndex = -1;  //current rotating character position


    public CharacterAnimationView(Context context) {
        super(context);
        init(context, null);
    }

    public CharacterAnimationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CharacterAnimationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        setWillNotDraw(false); // SUPER important for onDraw to be called
        //Init helper class
        viewHelper = new ViewHelper(context);
        animationHelper = new AnimationHelper();
        //View adjust if has attr
        if (attrs != null) {
            // This is the custom attributes names from xml file
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CharacterAnimationView);
            if (attributes != null) {
                Text = attributes.getString(R.styleable.CharacterAnimationView_text);
                String font =  attributes.getString(R.styleable.CharacterAnimationView_textFontPath);
                // Each missing attribute falls back to a default: a dimension resource for size,
                // dark gray text, a transparent background, FAST speed, and the ROTATE_CW and ZOOM
                // animation types.
                int size = attributes.getDimensionPixelSize(R.styleable.CharacterAnimationView_textSize, (int) getResources().getDimension(R.dimen.zylib_cav_default_textSize));
                int color = attributes.getColor(R.styleable.CharacterAnimationView_textColor, ContextCompat.getColor(context, android.R.color.darker_gray));
                int background = attributes.getColor(R.styleable.CharacterAnimationView_backgroundColor, ContextCompat.getColor(context, android.R.color.transparent));
                AnimSpeed animationSpeed = AnimSpeed.fromId(attributes.getInt(R.styleable.CharacterAnimationView_animationSpeed, AnimSpeed.FAST.getSpeed()));
                TextAnim textAnimType = TextAnim.fromId(attributes.getInt(R.styleable.CharacterAnimationView_textAnimation, TextAnim.ROTATE_CW.getAnimType()));
                LoopAnim loopAnimType = LoopAnim.fromId(attributes.getInt(R.styleable.CharacterAnimationView_loopAnimation, LoopAnim.ZOOM.getAnimType()));
                int textAnimIteration = attributes.getInt(R.styleable.CharacterAnimationView_textAnimIteration, TextAnim.ROTATE_CW.getAnimType());
                int loopAnimIteration = attributes.getInt(R.styleable.CharacterAnimationView_loopAnimIteration, LoopAnim.ZOOM.getAnimType());
                boolean colorAnimationEnabled = attributes.getBoolean(R.styleable.CharacterAnimationView_textColorAnimationEnabled, true);

                // All attributes are read, the TypedArray can be recycled
                attributes.recycle();

                // Set attribute
                setText(Text);
                setTextSize(size);
                setTextColor(color);
                BackgroundColor = background;
                setBackgroundColor(background);
                setTextAnim(textAnimType);
                setLoopAnim(loopAnimType);
                setTextAnimIteration(textAnimIteration);
                setLoopAnimIteration(loopAnimIteration);
                // A missing font attribute falls back to a bundled font path; isInitialized is
                // still false here, so none of these setters rebuilds views.
                setTextFontPath(font == null ? "font/Lobster.otf" : font);
                setColorAnimEnable(colorAnimationEnabled);
                setAnimationSpeed(animationSpeed);
            }
        }
    }

    /**
     * Sets isInitialized so later size, color and font changes rebuild the view, then discards all
     * children and builds the container and character views from the current Text before the loop
     * is created again.
     */
    public void initView() {
        isInitialized = true;
        removeAllViews();

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setBackgroundColor(BackgroundColor);

        LinearLayout container = viewHelper.generateContainerLayout();
        addView(container);
        characterViewList = viewHelper.generateCharacterViewList(Text);
        for (TextView item : characterViewList) {
            container.addView(item);
        }
        setupAnimation();
    }

    public void setupAnimation() {
        // The no-argument Handler binds to the calling thread's Looper, so this needs a thread
        // that has one, normally the UI thread.
        mLoopHandler = new Handler();
        mLoopRunnable = new Runnable() {
            // Every branch posts the runnable again, so the loop keeps running until stopAnimation
            // removes it.
            @Override
            public void run() {
                // For three views, runs at indices 0, 1 and 2 each handle one view; the run that
                // reaches 3 wraps to -1 and handles the whole text, so the next run starts at 0
                // again. With an empty list, every run takes the wrap branch.
                currentIndex++;
                if (currentIndex >= characterViewList.size()) {
                    currentIndex = -1;
                    if (!animationHelper.shouldContinueTextIteration()) {
                        // all characters are done: play the animation over the whole text.
                        playTextAnimation();
                    } else {
                        // When shouldContinueTextIteration returns true, no whole-text animation
                        // plays and the loop runs again after 20 ms.
                        mLoopHandler.postDelayed(mLoopRunnable, 20);
                    }
                } else {
                    if (!animationHelper.shouldContinueLoopIteration()) {
                        // a new character animation needs to be played.
                        playLoopAnimation();
                    } else {
                        // When shouldContinueLoopIteration returns true, this view gets no
                        // animation and the loop moves on after 20 ms.
                        mLoopHandler.postDelayed(mLoopRunnable, 20);
                    }

                }
            }
        };
    }

    private void playLoopAnimation() {
        // currentIndex is within the list here, as the runnable checked; waiting for the returned
        // duration starts the next step after this animation.
        long duration = animationHelper.applyTextAnimation(characterViewList.get(currentIndex));
        mLoopHandler.postDelayed(mLoopRunnable, duration);
    }

    private void playTextAnimation() {
        // Animates all character views together and holds the next run back by the returned
        // duration.
        long duration = animationHelper.applyLoopAnimation(characterViewList);
        mLoopHandler.postDelayed(mLoopRunnable, duration);
    }

    public void startAnimation() {
        // Resetting to -1 makes the first run, posted with no delay, start at index 0.
        currentIndex = -1;
        mLoopHandler.post(mLoopRunnable);
    }

    public void stopAnimation() {

        // Removes only pending posts of the current runnable; it does not itself touch any view's
        // animation.
        mLoopHandler.removeCallbacks(mLoopRunnable);

    }

    public void setColorAnimationArray(int[] colorIntArray) {
        animationHelper.setColorAnimationArray(colorIntArray);
    }

    /**
     * Only stores the text; the views change at the next initView, for example after a size, color
     * or font setter once initialized.
     */
    public void setText(String text) {
        this.Text = text;
    }

    public void setTextSize(int textSize) {
        viewHelper.setTextSize(textSize);

        // Before the first initView the value is only stored, to be used when the views are first
        // built.
        if (isInitialized) {
            initView();
        }
    }

    public void setTextColor(int textColor) {
        viewHelper.setTextColor(textColor);
        // The color is also given to the animation helper as the original color.
        animationHelper.setOriginalColor(textColor);

        if (isInitialized) {
            initView();
        }
    }

    private void setPaddingTop(int paddingTop) {
        viewHelper.setPaddingTop(paddingTop);
    }

    private void setPaddingBottom(int paddingBottom) {
        viewHelper.setPaddingBottom(paddingBottom);
    }

    public void setTextAnim(TextAnim textAnimType) {
        animationHelper.setTextAnim(textAnimType);
    }

    public void setLoopAnim(LoopAnim loopAnimType) {
        animationHelper.setLoopAnim(loopAnimType);
    }

    public void setTextAnimIteration(int textAnimIteration) {
        animationHelper.setTextAnimIteration(textAnimIteration);
    }

    public void setLoopAnimIteration(int loopAnimIteration) {
        animationHelper.setLoopAnimIteration(loopAnimIteration);
    }

    public void setTextFontPath(String textFontPath) {
        viewHelper.setTextFontPath(textFontPath);

        if (isInitialized) {
            initView();
        }
    }

    public void setColorAnimEnable(boolean textColorAnimationEnabled){
        animationHelper.setColorAnimEnable(textColorAnimationEnabled);
    }

    public void setAnimationSpeed(AnimSpeed animationSpeed) {
        animationHelper.setAnimationSpeed(animationSpeed);
    }
}
