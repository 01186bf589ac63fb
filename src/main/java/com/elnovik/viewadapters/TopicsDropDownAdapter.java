/*
 * Supplies the rows of an action-bar spinner: the first four positions are fixed sections with
 * icons and counters, and later positions are topic names. The notification counter comes from an
 * asynchronous request started in the constructor. Its callback parses the returned clusters,
 * keeps them, and stores a count reduced by items already read. updateNotifcaionsCount reruns that
 * count from the kept clusters after the read state changes. readItems, notificaions and
 * numberOfNotifcations are static, so every instance shares them, and each new adapter clears the
 * kept clusters and reloads the read ids before fetching.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TopicsDropDownAdapter extends ArrayAdapter<String> {
	private static int TYPE_SECTION = 0;
	private static int TYPE_TOPIC = 1;

	private static int POSITION_READ_LATER = 1;
	private static int POSITION_NOTIFICATION = 2;
	private static int POSITION_MY_TPOICS = 3;


	private Spinner mSpinner;
	private int colorSelected;
	private LayoutInflater mInflater;
	/**
	 * Stays -1 until the first successful fetch; the counter is written only when the count is
	 * above 0.
	 */
	private static int numberOfNotifcations = -1;
	private static List<Clusters> notificaions;

	private static List<Long> readItems;

	private String TAG = getClass().getCanonicalName();

	public TopicsDropDownAdapter(Context context, List<String> items, Spinner spinner) {
		super(context, R.layout.dropdown_list_item, items);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSpinner = spinner;

		colorSelected = getContext().getResources().getColor(R.color.primary);
		readItems = ItemMetaDataDbAdapter.getInstance(getContext()).getReadItemsIds();

		notificaions = new ArrayList<Clusters>();
		fetchNumberOfNotifcations();

	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public int getItemViewType(int position) {

		// Positions 0 to 3 are sections and 4 onward are topics; the POSITION_ constants index
		// into the sections.
		return position < 4 ? TYPE_SECTION : TYPE_TOPIC;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The closed spinner shows only the item text and reuses convertView when one is given.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.action_bar_drop_down, parent, false);

		TextView title = (TextView) convertView.findViewById(android.R.id.text1);
		title.setText(getItem(position));

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		int viewType = getItemViewType(position);
		// The selected position decides which section icon is tinted with the primary color.
		int selectedPos = mSpinner.getSelectedItemPosition();
		int layout;

		if (viewType == TYPE_SECTION)
			layout = R.layout.dropdown_list_item;
		else
			layout = R.layout.dropdown_list_item_topic;

		// A new view is inflated for every row without reusing convertView, and section and topic
		// rows use different layouts.
		View view = mInflater.inflate(layout, parent, false);

		if (viewType == TYPE_SECTION) {

			TextViewPlus tv = (TextViewPlus) view.findViewById(R.id.title);
			TextView value = (TextView) view.findViewById(R.id.value);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);

			int iconResourceId = getIconResourceId(position);

			// -1 means no icon, which getIconResourceId returns for positions outside 0 to 3.
			if (iconResourceId != -1)
				icon.setImageDrawable(getContext().getResources().getDrawable(iconResourceId));

			tv.setText(getItem(position));

			if (position == selectedPos)

				icon.setColorFilter(colorSelected, PorterDuff.Mode.SRC_ATOP);
			
			// a topic is selected, so highlight the "my topics" section
			if(selectedPos > 3 && position == POSITION_MY_TPOICS)
				
				icon.setColorFilter(colorSelected, PorterDuff.Mode.SRC_ATOP);

			value.setTextColor(colorSelected);

			if (position == POSITION_READ_LATER) {

				// The read-later count is queried from the database each time this row is drawn,
				// and an empty list sets an empty value.
				List<Long> readItems = ItemMetaDataDbAdapter.getInstance(getContext()).getReadLaterItemsIds();

				if (readItems.size() > 0)
					value.setText(readItems.size() + "");

				else
					value.setText("");
			}

			// Leaves the value as inflated while the count is -1 or 0.
			if (position == POSITION_NOTIFICATION && numberOfNotifcations > 0)
				value.setText(String.format("%d", numberOfNotifcations));

		} else if (viewType == TYPE_TOPIC) {

			// Topic rows use a layout whose root is itself the text view.
			TextViewPlus tv = (TextViewPlus) view;
			tv.setText(getItem(position));
		}

		return view;
	}

	private int getIconResourceId(int position) {
		int ret = -1;
		switch (position) {

		case 0:
			ret = R.drawable.dd_icon_allnews;
			break;
		case 1:
			ret = R.drawable.dd_icon_readlater;
			break;
		case 2:
			ret = R.drawable.dd_icon_notification;
			break;
		case 3:
			ret = R.drawable.dd_icon_mytopics;
			break;
		}

		return ret;
	}

	public void fetchNumberOfNotifcations() {

		String mUrl = LocaleManager.getInstance().getCurrentLocale().getStaticContentHost();
		String subsys = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
		// Builds the summary URL from the current locale's static content host and subsystem, with
		// 0 and 30 filling the two trailing path parts.
		mUrl += String.format("api3/%1$s/get_notifications_summary/%2$d/%3$s.json", subsys, 0, 30);

		HTTPSConnection conn = new HTTPSConnection(getContext());
		// The request runs asynchronously, so the constructor returns before the count is known
		// and the count is updated later.
		conn.getDataAsync(mUrl, new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {

				// On failure the previous count is kept.
				LogUtils.LOGI(TAG, "Failed to request number of notifications");

			}

			@Override
			public void onResponse(Response response) throws IOException {

				// A non-success status throws out of the callback before anything is stored.
				if (!response.isSuccessful())
					throw new IOException("Unexpected code " + response);

				try {

					String jsonData = response.body().string();
					LatestNewsResultModel result;
					Gson gson = new Gson();

					result = gson.fromJson(jsonData, LatestNewsResultModel.class);

					// Starts from the number of clusters returned and subtracts one for every
					// related item already read, so 30 with 4 read items gives 26.
					int count = result.getClusters().size();

					// The clusters are kept so updateNotifcaionsCount can recount without another
					// request.
					notificaions = result.getClusters();
					for (Clusters c : notificaions) {

						List<RelatedItems> relatedItems = c.getRelatedItems();

						if (relatedItems == null || relatedItems.size() == 0)
							continue;

						for (RelatedItems item : relatedItems) {

							// Uses the read ids loaded in the constructor or at the last recount,
							// not a fresh database query.
							if (TopicsDropDownAdapter.readItems.contains(item.getItemID()))
								count--;
						}

					}
					
					numberOfNotifcations = count;

					LogUtils.LOGI(TAG, "Number of notifications = " + numberOfNotifcations);

				} catch (JsonSyntaxException e) {

					// Malformed JSON is only printed as a stack trace and leaves the stored
					// clusters and count unchanged.
					e.printStackTrace();

				}

			}
		});

	}

	/**
	 * Recounts from the cached clusters after read state changes, starting like the fetch from the
	 * number of clusters.
	 */
	public void updateNotifcaionsCount() {

		// Reloads the read ids first, so items read since the fetch now lower the count.
		readItems = ItemMetaDataDbAdapter.getInstance(getContext()).getReadItemsIds();

		// Before the first fetch completes, the kept list is empty and the count becomes 0.
		int count = notificaions.size();
		for (Clusters c : notificaions) {

			List<RelatedItems> relatedItems = c.getRelatedItems();

			if (relatedItems == null || relatedItems.size() == 0)
				continue;

			for (RelatedItems item : relatedItems) {

				if (TopicsDropDownAdapter.readItems.contains(item.getItemID()))
					count--;
			}

		}
		numberOfNotifcations = count;

	}

}
