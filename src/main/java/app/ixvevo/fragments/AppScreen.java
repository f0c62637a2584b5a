/*
 * Lets the user pick installed non-system apps to exclude, saving their package names as
 * newline-terminated text under the exclude_apps preference. On create, the saved text is parsed
 * into blocklist, installed packages become Datamodel rows sorted by label, and MyAdapter shows
 * each row with a checkbox ticked when its package is in blocklist. Each row tap adds or removes
 * that package from blocklist and saves at once; the back control saves again and closes the
 * screen. loadAllApps repeats the same loading steps as a background task behind a spinner dialog.
 */
package app.ixvevo.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valderex.xb.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppScreen extends Activity {

	private LinearLayout back;
	private ListView list;
	/**
	 * Rows in display order after sorting; adapter positions index straight into this list.
	 */
	ArrayList<Datamodel> apps;
	MyAdapter listAdapter;
	private StringBuilder builder;
	private SharedPreferences prefs;
	/**
	 * Package names chosen for exclusion; this list, not Datamodel.selected, decides which
	 * checkboxes getView ticks.
	 */
	ArrayList<String> blocklist;
	private int themeIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.app_screen);
		blocklist = new ArrayList<String>();
		back = findViewById(R.id.app_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppScreen.this.doneSelected();
			}
		});
		loadApps();
	}

	/**
	 * Writes blocklist in the same format as saveSelected, then closes the activity; called from
	 * the back control.
	 */
	public void doneSelected() {
		builder = new StringBuilder();
		if (blocklist != null) {
			for (int j = 0; j < blocklist.size(); j++) {
				builder.append(blocklist.get(j));
				builder.append("\n");
			}
		}
		prefs.edit()
				.putString("exclude_apps", builder.toString())
				.apply();
		finish();
	}

	/**
	 * Each name is followed by a newline, so ["a.b", "c.d"] is stored as "a.b\nc.d\n", and an
	 * empty blocklist stores the empty string.
	 */
	public void saveSelected() {
		builder = new StringBuilder();
		if (blocklist != null) {
			for (int j = 0; j < blocklist.size(); j++) {
				builder.append(blocklist.get(j));
				builder.append("\n");
			}
		}
		prefs.edit().putString("exclude_apps", builder.toString()).apply();
	}

	/**
	 * Sorts the list in place, ignoring case, so "alpha" and "Alpha" compare equal and both come
	 * before "Zoo".
	 */
	public void sortByAppName(ArrayList<Datamodel> apps) {
		Collections.sort(apps, new Comparator<Datamodel>() {
			@Override
			public int compare(Datamodel p1, Datamodel p2) {
				return p1.getAppname().compareToIgnoreCase(p2.getAppname());
			}
		});
	}

	private void loadApps() {
		list = findViewById(R.id.list);
		final List<PackageInfo> appList = getPackageManager()
				.getInstalledPackages(PackageManager.GET_META_DATA);

		apps = new ArrayList<Datamodel>();
		// The saved text is parsed only when it holds a newline; since every stored name ends with
		// one, a single saved entry still qualifies, while the empty default skips parsing.
		if (prefs.getString("exclude_apps", "").contains("\n")) {
			final String array[] = prefs.getString("exclude_apps", "").split(
					"\n");
			for (int i = 0; i < array.length; i++) {
				// Skips empty pieces, such as those between two consecutive newlines.
				if (!array[i].isEmpty()) {
					blocklist.add(array[i]);
				}
			}
		}

		for (int i = 0; i < appList.size(); i++) {
			PackageInfo packageInfo = appList.get(i);
			// skip system apps
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
				Datamodel newInfo = new Datamodel();
				newInfo.setAppname(packageInfo.applicationInfo.loadLabel(
						getPackageManager()).toString());
				newInfo.setPname(packageInfo.applicationInfo.packageName);
				// Starts unselected; getView later sets the flag from blocklist membership when
				// the row is drawn.
				newInfo.setSelected(false);
				Drawable drawable = packageInfo.applicationInfo
						.loadIcon(getPackageManager());
				// Bounds are fixed at 50x50 before the icon is stored; getView shows it as the
				// ImageView background.
				drawable.setBounds(0, 0, 50, 50);
				Drawable defaultIcon = getResources().getDrawable(R.drawable.c_icon);
				if (drawable != null) {
					newInfo.setDrawable(drawable);
				} else {
					newInfo.setDrawable(defaultIcon);
				}
				apps.add(newInfo);
			}
		}

		// Sorting must happen before the adapter is built so that tap positions and apps indexes
		// refer to the same rows.
		sortByAppName(apps);
		listAdapter = new MyAdapter(getApplicationContext(), apps);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps to apps directly because the adapter wraps this same list
				// object.
				final String name = apps.get(position).getPname();
				// Branches on the flag last set by getView: an unticked row's package is added to
				// blocklist, a ticked row's is removed (remove drops only the first matching
				// entry). The flag is rewritten on the next getView, so blocklist holds the
				// lasting state.
				if (!apps.get(position).isSelected()) {
					apps.get(position).setSelected(false);
					blocklist.add(name);
					listAdapter.notifyDataSetChanged();
				} else {
					apps.get(position).setSelected(true);
					blocklist.remove(name);
					listAdapter.notifyDataSetChanged();
				}
				// Saves after every tap, so the choice persists even if the screen is left without
				// the back control.
				saveSelected();
				listAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Background form of loadApps: it builds apps off the main thread, then sorts, binds and wires
	 * taps in onPostExecute after closing the spinner.
	 */
	class loadAllApps extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog mProgressDialog;
		private String text = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(AppScreen.this);
			mProgressDialog.setMessage("Please wait...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true); 
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			list = findViewById(R.id.list);
			final List<PackageInfo> appList = getPackageManager()
					.getInstalledPackages(0);
			apps = new ArrayList<Datamodel>();
			if (prefs.getString("exclude_apps", "").contains("\n")) {
				final String array[] = prefs.getString("exclude_apps", "")
						.split("\n");
				for (int i = 0; i < array.length; i++) {
					if (!array[i].isEmpty()) {
						blocklist.add(array[i]);
					}
				}
			}

			for (int i = 0; i < appList.size(); i++) {
				PackageInfo packageInfo = appList.get(i);
				// skip system apps
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
					Datamodel newInfo = new Datamodel();
					newInfo.setAppname(packageInfo.applicationInfo.loadLabel(
							getPackageManager()).toString());
					newInfo.setPname(packageInfo.applicationInfo.packageName);
					newInfo.setSelected(false);
					Drawable drawable = packageInfo.applicationInfo
							.loadIcon(getPackageManager());
					drawable.setBounds(0, 0, 50, 50);
					Drawable defaultIcon = getResources().getDrawable(
							R.drawable.c_icon);
					if (drawable != null) {
						newInfo.setDrawable(drawable);
					} else {
						newInfo.setDrawable(defaultIcon);
					}
					apps.add(newInfo);
				}
			}
			// onPostExecute does not look at this result.
			return false;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			sortByAppName(apps);
			mProgressDialog.cancel();
			listAdapter = new MyAdapter(AppScreen.this.getApplicationContext(),
					apps);
			list.setAdapter(listAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					final String name = apps.get(position).getPname();
					if (!apps.get(position).isSelected()) {
						apps.get(position).setSelected(false);
						blocklist.add(name);
						listAdapter.notifyDataSetChanged();
					} else {
						apps.get(position).setSelected(true);
						blocklist.remove(name);
						listAdapter.notifyDataSetChanged();
					}
					saveSelected();
					listAdapter.notifyDataSetChanged();
				}
			});
		}

		protected void onProgressUpdate(int... values) {
		}
	}

	/**
	 * A non-static inner class, so the field initialiser can reach the activity's resources for
	 * the fallback icon; every instance needs an AppScreen.
	 */
	public class Datamodel {
		public String appname = "";
		public String pname = "";
		/**
		 * Fallback icon that stays until setDrawable replaces it.
		 */
		public Drawable drawable = getResources().getDrawable(R.drawable.c_icon);
		public boolean selected = false;

		public void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}

		public Drawable getDrawable() {
			return drawable;
		}

		public String getAppname() {
			return appname;
		}

		public String getPname() {
			return pname;
		}

		public void setAppname(String appname) {
			this.appname = appname;
		}

		public void setPname(String pname) {
			this.pname = pname;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

	}

	public class MyAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		public ArrayList<Datamodel> data;

		/**
		 * Keeps the caller's list object itself, so adapter positions match indexes into apps.
		 */
		public MyAdapter(Context context, ArrayList<Datamodel> items) {
			this.context = context;
			this.data = items;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a Datamodel; the click handlers here read
			// rows from apps instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			// Inflates a new row on every call and does not reuse the passed-in view, so the
			// checkbox state comes only from the code below.
			inflater = (LayoutInflater) context.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vi = inflater.inflate(R.layout.applist, viewGroup, false);
			CheckBox checkbox = vi.findViewById(R.id.b);
			TextView name_txt = vi.findViewById(R.id.a);
			Datamodel datamodel = data.get(position);
			name_txt.setText(datamodel.getAppname());
			checkbox.setTag(position);
			ImageView img = vi.findViewById(androidx.loader.R.id.icon);
			final Drawable defaultIcon = getResources().getDrawable(
					R.drawable.c_icon);
			if (datamodel.getDrawable() != null) {
				img.setBackgroundDrawable(datamodel.getDrawable());
			} else {
				img.setBackgroundDrawable(defaultIcon);
			}
			// Ticks the checkbox and syncs the model flag from blocklist, so a later tap sees
			// selected as true exactly for excluded packages.
			if (blocklist.contains(datamodel.getPname())) {
				checkbox.setChecked(true);
				data.get(position).setSelected(true);
			} else {
				checkbox.setChecked(false);
				data.get(position).setSelected(false);
			}
			return vi;
		}
	}

}
