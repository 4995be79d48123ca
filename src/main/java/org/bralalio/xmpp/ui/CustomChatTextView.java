/*
 * Turns SIP addresses and phone numbers in the view's text into clickable spans that pass the
 * matched text to a listener instead of opening anything. markPhoneNumber reads the current text
 * and runs markLinks twice, first with the SIP pattern and then with the platform phone pattern.
 * It sets the text back only if something was marked. The caller's alreadyMatched list is shared
 * state: overlaps checks each new match against it, and markLinks appends to it. Links already in
 * the list, or marked by the SIP pass, therefore win over later overlapping matches.
 */
package org.bralalio.xmpp.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat text view whose phone numbers and SIP addresses are clickable. A click hands the clicked
 * text to the TextLinkOnClickListener instead of opening a URL.
 */
public class CustomChatTextView extends TextView {
	/**
	 * "sip:" or "sips:", a user and an optional domain; a trailing full stop is not taken.
	 */
	private static final Pattern SIP_ADDRESS =
			Pattern.compile("sips?:[\\w+-]+(\\.[\\w+-]+)*(@[\\w-]+(\\.[\\w-]+)*)?");

	/**
	 * Read when a link is clicked, not when it is marked, so it may be set or replaced after
	 * markPhoneNumber; while it is null, clicks do nothing.
	 */
	private TextLinkOnClickListener mTextLinkOnClickListener;

	public interface TextLinkOnClickListener {
		/**
		 * clickedString is the whole match as found, including its "sip:" or "sips:" prefix for
		 * SIP links.
		 */
		void onTextLinkClick(View textView, String clickedString);
	}

	/**
	 * A link found in text s, from start (inclusive) to end (exclusive).
	 */
	public static class HyperLink {
		private final CharSequence mText;
		private final int mStart;
		private final int mEnd;

		public HyperLink(CharSequence s, int start, int end) {
			mText = s;
			mStart = start;
			mEnd = end;
		}

		public int getStart() {
			return mStart;
		}

		public int getEnd() {
			return mEnd;
		}
	}

	public CustomChatTextView(Context context) {
		super(context);
	}

	public void setOnTextLinkClickListener(TextLinkOnClickListener listener) {
		mTextLinkOnClickListener = listener;
	}

	/**
	 * Marks SIP addresses, then phone numbers (at least five digits, as Linkify requires), that do
	 * not overlap a link of alreadyMatched. Every marked link is added to alreadyMatched. The links
	 * only react to taps once a LinkMovementMethod is set.
	 */
	public void markPhoneNumber(ArrayList<HyperLink> alreadyMatched) {
		// The spans are set on this object and only become visible through the setText below.
		SpannableString text = SpannableString.valueOf(getText());
		// The SIP pass runs first so its ranges are in alreadyMatched before phone matching. The
		// user part of a SIP address may be all digits, and the overlap check then keeps the phone
		// pattern from marking those digits again.
		boolean marked = markLinks(text, SIP_ADDRESS, null, alreadyMatched);
		// |= rather than || so the phone pass runs even when the SIP pass already marked
		// something.
		marked |= markLinks(text, Patterns.PHONE, Linkify.sPhoneNumberMatchFilter, alreadyMatched);
		// When nothing matched, the text is left untouched instead of being set again.
		if (marked) {
			setText(text);
		}
	}

	/**
	 * Returns true when at least one span was set; a null filter accepts every match that does not
	 * overlap.
	 */
	private boolean markLinks(Spannable text, Pattern pattern, Linkify.MatchFilter filter,
			ArrayList<HyperLink> alreadyMatched) {
		boolean marked = false;
		Matcher matcher = pattern.matcher(text);
		// find() resumes after the previous match, so matches of one pattern never overlap each
		// other; only entries from earlier passes or calls can be skipped.
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			if (overlaps(alreadyMatched, start, end)
					|| (filter != null && !filter.acceptMatch(text, start, end))) {
				continue;
			}
			// Captured at marking time, so each span reports its own text even if the view's text
			// changes later.
			final String link = matcher.group();
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (mTextLinkOnClickListener != null) {
						mTextLinkOnClickListener.onTextLinkClick(widget, link);
					}
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Recorded in the caller's list so the next pass, and later calls given the same list,
			// leave this range alone.
			alreadyMatched.add(new HyperLink(text, start, end));
			marked = true;
		}
		return marked;
	}

	/**
	 * Ranges are half-open: [2,5) and [5,8) do not overlap because 5 < 5 is false, while [2,5) and
	 * [4,8) do. An empty list gives false.
	 */
	private static boolean overlaps(ArrayList<HyperLink> links, int start, int end) {
		for (HyperLink link : links) {
			if (start < link.getEnd() && end > link.getStart()) {
				return true;
			}
		}
		return false;
	}
}
