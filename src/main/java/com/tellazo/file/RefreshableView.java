/*
 * Wraps one ListView in a vertical layout whose first child is an inflated header, and moves that
 * header in response to touch events the list receives. The header's top margin is the shared
 * state: it runs from hideHeaderHeight (hidden) to 0 (fully shown), and status follows it through
 * PULL, RELEASE, REFRESHING and DONE. Until setOnRefreshListener is called, listener is null and
 * the preference key uses id -1.
 */
package com.tellazo.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tellazo.R;

/**
 * Pull-to-refresh around a ListView (its child in the layout). The header (pull_to_refresh) sits
 * above, hidden by a negative top margin. Dragging down with the list at its top pulls it in;
 * letting go once it is fully shown calls onRefresh() on a new thread, and finishRefreshing()
 * hides it again and stores the time under "updated_at" + the id given with the listener.
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	private static final int STATUS_PULL = 0;
	private static final int STATUS_RELEASE = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_DONE = 3;
	private static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	private final View header;
	private final TextView description;
	private final TextView updateAt;
	private final MarginLayoutParams headerParams;
	private final int hideHeaderHeight;
	private final int touchSlop;
	private final SharedPreferences preferences;
	private ListView listView;
	private PullToRefreshListener listener;
	private int id = -1;
	private int status = STATUS_DONE;
	/**
	 * Raw screen y where the current drag started. -1 means no drag is being tracked.
	 */
	private float yDown = -1;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Inflated with this as the parent, so the header gets LinearLayout margin params for the
		// cast below, but it is attached by addView.
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		description = (TextView) header.findViewById(R.id.description);
		updateAt = (TextView) header.findViewById(R.id.updated_at);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerParams = (MarginLayoutParams) header.getLayoutParams();
		// Needs a fixed pixel height in pull_to_refresh. A 60 px header gives -60, which places it
		// fully above the view.
		hideHeaderHeight = -headerParams.height;
		headerParams.topMargin = hideHeaderHeight;
		addView(header, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Index 1 because the header was added at index 0 before the XML children. The first child
		// in the layout must be the ListView.
		listView = (ListView) getChildAt(1);
		listView.setOnTouchListener(this);
	}

	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		this.listener = listener;
		this.id = id;
		updateHeader();
	}

	public void finishRefreshing() {
		status = STATUS_DONE;
		preferences.edit().putLong("updated_at" + id, System.currentTimeMillis()).commit();
		moveHeader(hideHeaderHeight);
		updateHeader();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View first = listView.getChildAt(0);
		// While refreshing, or when the list is scrolled past its first row, events go to the list
		// untouched. An empty list, which has no child, counts as being at the top.
		if (status == STATUS_REFRESHING || first != null && (listView.getFirstVisiblePosition() > 0 || first.getTop() < 0)) {
			yDown = -1;
			return false;
		}
		// Also starts tracking on a MOVE event when the list reached its top partway through a
		// gesture.
		if (yDown < 0 || event.getAction() == MotionEvent.ACTION_DOWN)
			yDown = event.getRawY();
		int distance = (int) (event.getRawY() - yDown);
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Small or upward moves with the header hidden are left to the list, so taps and
			// scrolling still work.
			if (distance < touchSlop && headerParams.topMargin == hideHeaderHeight)
				return false;
			// The header follows half the finger distance and never goes above hidden. With a 60
			// px header, a 90 px drag gives 45 - 60 = -15 (PULL) and a 120 px drag gives 0
			// (RELEASE).
			moveHeader(Math.max(distance / 2 + hideHeaderHeight, hideHeaderHeight));
			status = headerParams.topMargin >= 0 ? STATUS_RELEASE : STATUS_PULL;
			updateHeader();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			yDown = -1;
			if (status == STATUS_RELEASE) {
				status = STATUS_REFRESHING;
				moveHeader(0);
				updateHeader();
				// onRefresh runs off the UI thread. finishRefreshing changes views, so it has to
				// be called back on the UI thread.
				new Thread() {
					public void run() {
						if (listener != null)
							listener.onRefresh();
					}
				}.start();
				return true;
			} else if (status == STATUS_PULL) {
				// A pull released before the header is fully shown just hides it again. A plain
				// tap reaches none of these branches and returns false, so the list still gets the
				// click.
				status = STATUS_DONE;
				moveHeader(hideHeaderHeight);
				return true;
			}
		}
		return false;
	}

	private void moveHeader(int topMargin) {
		headerParams.topMargin = topMargin;
		header.setLayoutParams(headerParams);
	}

	private void updateHeader() {
		description.setText(status == STATUS_RELEASE ? R.string.release_to_refresh
				: status == STATUS_REFRESHING ? R.string.refreshing : R.string.pull_to_refresh);
		// An update 125 minutes ago gives 7,500,000 ms, which is below DAY, so the text shows
		// 7,500,000 / HOUR = 2 with the hour unit word.
		long last = preferences.getLong("updated_at" + id, -1);
		long passed = System.currentTimeMillis() - last;
		if (last == -1)
			updateAt.setText(R.string.not_updated_yet);
		else if (passed < 0)
			updateAt.setText(R.string.time_error);
		else if (passed < MINUTE)
			updateAt.setText(R.string.updated_just_now);
		else
			updateAt.setText(getResources().getString(R.string.updated_at, passed < HOUR ? passed / MINUTE + "分钟"
					: passed < DAY ? passed / HOUR + "小时" : passed / DAY + "天"));
	}
}
