/*
 * Turns chosen substrings of the view's own text into clickable, coloured, optionally underlined
 * spans. The link words and colours come from '|'-separated XML attributes or from the setters.
 * applyLinks rebuilds the text from them and reports each click to the registered listener with
 * the matched word and its position in the list. applyLinks runs once during construction and must
 * be called again after the text or link settings change.
 */
package com.soltafen.user.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.velrero.user.R;

public class MyAutoLinkStyleTextView extends AppCompatTextView  {
    /**
     * Link colour used when linkColors is empty; each draw with a colour list stores its choice
     * here.
     */
    private int linkColor = Color.parseColor("#f23218");
    private boolean underlineLinks = true;

    /**
     * 中间是'|'符号
     */
    private String linkTexts;
    private String linkColors = null;
    private OnAutoLinkClickListener clickListener;
    public MyAutoLinkStyleTextView(Context context) {
        this(context, null);
    }

    public MyAutoLinkStyleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyAutoLinkStyleTextView(final Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs,
                                int defStyleAttr) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyAutoLinkStyleTextView,
                defStyleAttr, 0);
        linkTexts = a.getString(R.styleable.MyAutoLinkStyleTextView_text_value);
        // Colours use the same '|' layout as the link words, either one per word or a single
        // shared colour.
        linkColors = a.getString(R.styleable.MyAutoLinkStyleTextView_default_color);
        underlineLinks = a.getBoolean(R.styleable.MyAutoLinkStyleTextView_has_under_line, underlineLinks);
        applyLinks();
        a.recycle();
    }
    //当文本都加载完成时调用，这才能getText
    public void applyLinks(){
        if(!TextUtils.isEmpty(linkTexts)) {
            // split takes a regex, so the bar is escaped to split on a literal '|'.
            final String[] links = linkTexts.split("\\|");
            // Spans are placed against the trimmed text, which also replaces the view's text
            // below. For "Read Terms and Privacy" with "Terms|Privacy", the spans cover 5..10 and
            // 15..22. Only the first occurrence of each word gets a link.
            final String text = getText().toString().trim();
            final SpannableString spannable = new SpannableString(text);
            if (!TextUtils.isEmpty(spannable)) {
                for (int i = 0; i < links.length; i++) {
                    if (text.contains(links[i])) {
                        // The loop index is copied so the span can report which word was clicked.
                        final int index = i;
                        spannable.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                if (clickListener != null) {
                                    clickListener.onLinkClick(widget, links[index], index);
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                if(!TextUtils.isEmpty(linkColors)){
                                    String[] colorValues = linkColors.split("\\|");
                                    // With one colour per word, the colour is picked by index; any
                                    // other count uses the first colour. So "#ff0000|#00ff00" with
                                    // two words makes the second word green, while a single colour
                                    // applies to all words.
                                    if (colorValues.length == links.length) {
                                        linkColor = Color.parseColor(colorValues[index]);
                                    }
                                    else {
                                        linkColor = Color.parseColor(colorValues[0]);
                                    }
                                }
                                ds.setColor(linkColor);
                                ds.setUnderlineText(underlineLinks);

                            }
                        }, getText().toString().trim().indexOf(links[i]), getText().toString().trim().indexOf(links[i]) + links[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                setText(spannable);
                // Without LinkMovementMethod the ClickableSpans would not receive taps.
                setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public void setOnClickCallBack(MyAutoLinkStyleTextView.OnAutoLinkClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The setters only store values; nothing changes on screen until applyLinks runs again.
     */
    public void setDefaultTextValue(String linkTexts) {
        this.linkTexts = linkTexts;
    }
    public void setDefaultColor(String linkColor) {
        this.linkColors = linkColor;
    }

    public interface OnAutoLinkClickListener{
        void onLinkClick(View widget, String text, int index);
    }


}
