/*
 * Shows trend graphs for the current user's tests: a vertical list of tests beside one
 * TrendGraphArea per chosen result inside a horizontal scroll view. The list cursor and a vertical
 * splitter line in every graph are kept in step. Item clicks, list scrolling and graph scrolling
 * all go through SetCursorPos, which posts a DeferredAction that updates the adapter's CursorPos
 * and then calls SetVerticalCursor. List position p is test index p, while graph points are stored
 * in reverse, so p maps to point DrawCount - p - 1. The chosen results are saved in
 * MainActivity.TrendAreas as template indices and edited from the middle toolbar button.
 */
package com.zenmevan.angiocode;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.ClickHandler;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.DIstrContainer;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.IntList;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.RecyclerViewAdapter;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.ToolbarApplication;

public class FrgTrends extends ACFragment implements RecyclerViewAdapter.OnItemClickListener
{
	public HorizontalScrollView HScrollView;
	public RecyclerView	 ResultList;
	public AdpResultListTR   ResultListAdapter;

	public ConstraintSet MainConstraintSet = new ConstraintSet();	
	
	public PSContainer<TrendGraphArea> Areas = new PSContainer<>(5);
	public final DIstrContainer ResultTemplates = new DIstrContainer();

	public FrgTrends()
	{
		super(R.layout.frg_trends, 65, new ResponseEntry[0]);
		// Templates come from the first test and include only results flagged DisplayInTrends,
		// numbered consecutively; these numbers are the indices stored in TrendAreas.
		int index = 0;
		TestResult test = MainActivity.CurUser.TestResults.get(0);
		for (ScanResult r : test)
		{
			if (r.DisplayInTrends)
			{
				ResultTemplates.add(new DIstr(r.DBName, index++));
			}
		}
	}

	@Override
	public void MiddleButtonClicked()
	{
		CharSequence[] items = new CharSequence[ResultTemplates.size()];
		final boolean[] check_states = new boolean[ResultTemplates.size()];
		int TextColor = GUI.GetDefaultTextColor();
		TestResult test = MainActivity.CurUser.TestResults.get(0);
		for (int i = 0; ResultTemplates.IsValidIndex(i); i++)
		{
			ScanResult r = test.FindResult(ResultTemplates.get(i).string);
			items[i] = MainUti.ColorString(TextColor, "%s - %s", r.GetName(), r.GetDescription());

			// An item starts checked when a graph for that result already exists.
			for (TrendGraphArea a : Areas)
				if (a.ResultName.equals(r.DBName))
				{
					check_states[i] = true;
					break;
				}
		}

		MessageBoxer b = new MessageBoxer()
		{
			@Override
			public void OnPositiveResult()
			{
				SetGraphs(check_states);
				// On OK the graphs are rebuilt, and the checked indices are saved as text in
				// TrendAreas before the settings are saved.
				IntList il = new IntList(ResultTemplates.size());
				for (int i = 0; i < check_states.length; i++) { if (check_states[i]) il.Add(i); }
				MainActivity.TrendAreas.set(il.ToAscii());
				AppSettings.Save();
			}

			@Override
			public void PreSetup()
			{
				Builder.setMultiChoiceItems(items, check_states, new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked)
					{
						// Получаем ссылку на кнопку сообщения
						Button b = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
						// Отключаем ее, если не выбрана ни одна из опций
						int j = 0;
						// The dialog writes each click into check_states, so OK is disabled only
						// when every entry is unchecked, e.g. 3 of 3 unchecked gives j == length.
						for (int i = 0; i < check_states.length; i++)
							if (!check_states[i])
								j++;
						b.setEnabled(j != check_states.length);
					}
				});
			}
		};
		MainUti.MessageBoxEx(MainUti.TopActivity, 2, R.string.MSG_CHOOSE_TRENDS, 0, b);
	}

	@Override
	public void OnCustomEvent(int eventID, int WParam, int LParam)
	{
		// For event 10008 the graphs scroll fully right and the splitter is redrawn at the cursor.
		if (eventID == 10008)
		{
			HScrollView.fullScroll(View.FOCUS_RIGHT);
			SetVerticalCursor();
		}
	}

	
	public class ResultListOnScrollListener extends RecyclerView.OnScrollListener
	{
		/**
		 * Starting at -1 makes the first scroll with a visible item always run the check.
		 */
		public int LastTopItem = -1;

		@Override
		public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
		{
			LinearLayoutManager llm = (LinearLayoutManager)recyclerView.getLayoutManager();
			
			int firstVisibleIndex = -1, lastVisibleIndex = -1;
			
			if (llm != null)
			{
				firstVisibleIndex = llm.findFirstCompletelyVisibleItemPosition();
			}

			if (llm != null)
			{
				lastVisibleIndex = llm.findLastCompletelyVisibleItemPosition();
			}

			int visibleSize = lastVisibleIndex - firstVisibleIndex + 1;
			
			if ((firstVisibleIndex != LastTopItem) && (visibleSize > 0))
			{				
				// The cursor is kept between the first fully visible row and two rows before the
				// last. Example: rows 10..19 are visible, so visibleSize is 10; cursor 5 moves to
				// 10, and cursor 19 moves to 18.
				if ((ResultListAdapter.CursorPos < firstVisibleIndex) || (ResultListAdapter.CursorPos >= firstVisibleIndex + visibleSize - 2))
				{
					int NewPos = ResultListAdapter.CursorPos < firstVisibleIndex ? firstVisibleIndex : (firstVisibleIndex + visibleSize - 2);
					SetCursorPos(NewPos);
				}

				LastTopItem = firstVisibleIndex;
			}
		}

		@Override
		public final void onScrollStateChanged(final RecyclerView recyclerView, final int state)
		{
		}
	}

	public void SetCursorPos(int NewPos)
	{
		// The move is deferred through BaseHandler rather than applied at once.
		BaseApplication.BaseHandler.post(new DeferredAction(this, NewPos));
	}
	
	@Override 
	public void OnItemClick(RecyclerViewAdapter Adapter, View view, int position, float x, float y)
	{
		SetCursorPos(position);
	}

	@Override
	public void OnLongItemClick(RecyclerViewAdapter Adapter, View view, int position, float x, float y)
	{
		SetCursorPos(position);
		// A long click also opens the test at that position, identified by its CreationDate.
		MainActivity.ActMain.CmShowTestResult(MainActivity.CurUser.TestResults.ThisList.get(position).CreationDate);
	}
	
	public void SetVerticalCursor()
	{
		if (Areas.isEmpty())
			return;
		int DrawCount = Areas.get(0).DrawPoints.length;
		// The list position is reversed into a graph point index. Example: 11 points, CursorPos 0
		// gives ix 10; with GrWidth 1000 that gives SplitterX round(10 * 100) = 1000.
		int ix = DrawCount - ResultListAdapter.CursorPos - 1;
		int GrWidth = Areas.get(0).GraphRect.width();
		int SplitterX = Math.round(ix * ((float)GrWidth / (DrawCount - 1)));
		
		int hsvw = GUI._GetChildRect(HScrollView).width();
		int sx = HScrollView.getScrollX();
		// The scroll view moves only when the splitter is outside the visible window, centring it
		// within 0..GrWidth-hsvw. Example: hsvw 400 and SplitterX 1000 give x 800, clamped to 600.
		if ((SplitterX < sx) || (SplitterX > sx + hsvw))
		{
			int x = SplitterX - hsvw / 2;
			x = x < 0 ? 0 : x;
			x = x > (GrWidth - hsvw) ? (GrWidth - hsvw) : x;
			HScrollView.smoothScrollTo(x, 0);
		}
		
		for (TrendGraphArea v : Areas)
		{
			GraphLine splitter = (GraphLine)v.GraphObjects.FindObject(1, 16384);
			// Graphs without the splitter object (FindObject(1, 16384)) are skipped.
			MainUti._assert_if_true(splitter == null);
			if (splitter == null)
				continue;
			PointParam p = v.DrawPoints[ix];
			splitter.X1 = splitter.X2 = (int)p.X;
			// Test index size - ix - 1 equals CursorPos, so the label shows that test's value and
			// colour.
			ScanResult r = MainActivity.CurUser.TestResults.get(MainActivity.CurUser.TestResults.size() - ix - 1).FindResult(v.ResultName);
			splitter.LineColor = r.GetColorValue();
			splitter.SetText(r.Print());
			// Align 3 is used when the text plus __2px fits between the line and the graph's right
			// edge; otherwise align 2.
			splitter.TextAlign = splitter.X1 < (v.GraphRect.right - splitter.TextSize.x - GUI.__2px) ? 3 : 2;
			v.invalidate();
		}
	}
	
	public void SetGraphs(boolean[] checked)
	{
		ConstraintLayout mainLayout = FindChild(R.id.LYT_TR_MAIN);

		// Title views were added to the main layout, not the graph container, so they are removed
		// by id before the areas are cleared.
		for (TrendGraphArea v : Areas)
		{
			int id = v.TitleViewId;
			mainLayout.removeView(mainLayout.findViewById(id));
		}
		Areas.clear();

		LinearLayout lr = FindChild(R.id.LYT_GRAPHS);
		lr.removeAllViews();
		FragmentActivity activityContext = getActivity();
		
		for (int i = 0; i < checked.length; i++)
		{
			if (checked[i])
			{
				TrendGraphArea area = new TrendGraphArea(activityContext);
				area.setId(View.generateViewId());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.bottomMargin = 2;
				lp.topMargin = 2;
				area.setLayoutParams(lp);
				lr.addView(area);
				
				area.FrgT = this;
				area.ParentCL = FindChild(R.id.LYT_TR_MAIN);

				TextView EntryTitle = new TextView(activityContext);
				int id = View.generateViewId();
				EntryTitle.setId(id);
				EntryTitle.setTextColor(MainUti.GetColor(R.color.blue_light));
				EntryTitle.setTextSize(11);
				mainLayout.addView(EntryTitle);
				
				String ResultName = ResultTemplates.get(i).string;
				area.TitleViewId = id;
				area.ResultName = ResultName;
				area.Position = i;

				int ResultsSize = MainActivity.CurUser.TestResults.size();
				
				// Размечаем буфер под данные
				area.Values = new float[ResultsSize];
				area.DrawPoints = new PointParam[ResultsSize];

				TestResult test = MainActivity.CurUser.TestResults.get(0);
				ScanResult tr = test.FindResult(ResultName);
				float MinAxisValue = (float) tr.MinValue;
				float MaxAxisValue = (float) tr.MaxValue;

				synchronized (MainActivity.CurUser.TestResults)
				{
					int c = 0;
					// Tests are read from last to first, so Values[0] holds the last test; the
					// loop holds the TestResults lock.
					for (int j = ResultsSize; j != 0;)
					{
						test = MainActivity.CurUser.TestResults.get(--j);
						ScanResult r = test.FindResult(ResultName);
						float f = (float) r.GetFloatValue();
						// Values are clamped to the axis range taken from the first test's result,
						// while MinValue and MaxValue record the clamped extremes.
						f = f < MinAxisValue ? MinAxisValue : f;
						f = f > MaxAxisValue ? MaxAxisValue : f;
						area.Values[c] = f;
						area.DrawPoints[c] = new PointParam();
						area.DrawPoints[c].Color = r.GetColorValue();
						if (f < area.MinValue) area.MinValue = f;
						if (f > area.MaxValue) area.MaxValue = f;
						c++;
					}
				}

				area.YAxisFormat = "%.0f";
				area.XAxisFormat = "%.0f";

				area.MinY = MinAxisValue;
				area.MaxY = MaxAxisValue;
				area.YGridMode = 2;
				area.XGridMode = 2;
				area.DrawYAxisNumbers = false;
				area.DrawXAxisNumbers = false;

				area.MaxX = area.Values.length;
				area.MinValueX = area.MinX;
				area.MaxValueX = area.MaxX;
				
				area.AxisColor = MainUti.GetColor(R.color.CID_AXIS_T);
				area.setOnClickListener(new ClickHandler(area));
				area.setOnTouchListener(new TouchHandler(area));

				ScanResult r = MainActivity.CurUser.TestResults.get(0).FindResult(ResultName);
				GUI._SetChildText(area.FrgT, id, "%s", new Object[] { r.GetDescription().replace(' ', '\n') });
				{
					if (area.BottomRect.width() != 1024)
					{
						LinearLayout.LayoutParams lrp = (LinearLayout.LayoutParams)area.getLayoutParams();
						lrp.width = 1024;
						area.requestLayout();
					}
				}
				Areas.add(area);
			}
		}

		Areas.Sort();
		mainLayout.requestLayout();
		
		// Weights share 1000 across the graphs, e.g. 3 graphs get 333.33 each.
		float NewWeight = 1000.0f / (Areas.size());
		for (View v : Areas)
		{
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
			lp.weight = NewWeight;
			v.requestLayout();
		}
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		SetMainSubtitle(MainActivity.CurUser.FullName);
	}
	
	@Override
	public void onViewCreated(View view, Bundle bundle)
	{
		super.onViewCreated(view, bundle);

		HScrollView = (HorizontalScrollView)findViewById(R.id.IDC_SCROLLVIEW);
		ResultList = (RecyclerView)findViewById(R.id.IDC_TEST_LIST);
		ResultListAdapter = new AdpResultListTR();
		
		ResultList.setLayoutManager(new LinearLayoutManager(ToolbarApplication.RootActivity, LinearLayoutManager.VERTICAL, false));

		DividerItemDecoration itemDecorator = new DividerItemDecoration(ToolbarApplication.RootActivity, DividerItemDecoration.VERTICAL);
		Drawable das = getResources().getDrawable(R.drawable.divider, ToolbarApplication.RootActivity.getTheme());

		itemDecorator.setDrawable(das);
		ResultList.addItemDecoration(itemDecorator);

		ResultList.addOnScrollListener(new ResultListOnScrollListener());
		
		ResultList.setAdapter(ResultListAdapter);
		RecyclerViewAdapter.RecyclerItemClickListener itnlis = ResultListAdapter.new RecyclerItemClickListener(ToolbarApplication.RootActivity, ResultList, this);
		ResultList.addOnItemTouchListener(itnlis);

		ResultList.setHasFixedSize(true);
		ResultList.setItemAnimator(null);
		// The constraint set is cloned from a freshly inflated copy of the fragment layout and
		// then applied to the live layout with the measured list width.
		MainConstraintSet.clone((ConstraintLayout)LayoutInflater.from(getActivity()).inflate(FrgObject.ResId, null));
		SetMainTitle(R.string.MSG_TRENDS);
		SetMainSubtitle(MainActivity.CurUser.FullName);
		
		// Saved indices are parsed in base 10; when none are stored, template 0 is shown.
		IntList l = new IntList(MainActivity.TrendAreas.get(), 10, true);
		if (l.UserSize == 0)
			l.Add(0);
		
		MainActivity.ActMain.SetToolbarButton(R.id.BTN_TB_MIDDLE, true, R.drawable.ic_map_settings, 0, R.string.MSG_TR_SETTINGS);
		
		int width = 0, tColWidth = 0, TextIdx = 0;
		AdpResultListTR A = ResultListAdapter;
		
    	//Находим самый длинный текст в списке результатов
		{
			View item = MainActivity.ActMain.getLayoutInflater().inflate(R.layout.item_trend_result_list, null, false);
			TextView ti = item.findViewById(R.id.IDC_RESULT_TEXT);
			// An inflated item TextView measures each item's text to find the widest one.
			while (TextIdx < A.getItemCount())
	    	{
				int ExtentX = GUI.GetTextExtent(ti, A.GetItemText(TextIdx)).x;

				if (ExtentX > tColWidth)
					tColWidth = ExtentX;
	    		TextIdx++;
	    	}
		}
    	
    	// The list width is the widest text plus 10% rounded, e.g. 200 gives 220.
    	width = tColWidth + (int)Math.round(tColWidth * 0.1);
    	MainConstraintSet.constrainWidth(R.id.IDC_TEST_LIST, width);

    	ConstraintLayout mainLayout = FindChild(R.id.LYT_TR_MAIN);
		MainConstraintSet.applyTo(mainLayout);
		
		boolean[] cArr = new boolean[ResultTemplates.size()];
		for (int i = 0; l.IsValidIndex(i); i++)
		{
			int lVal = l.get(i);
			// Stored indices outside the current templates are ignored.
			if (ResultTemplates.IsValidIndex(lVal))
				cArr[lVal] = true;
		}
		
		SetGraphs(cArr);
		
		HScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
			if (!Areas.isEmpty())
			{
				int HVw = HScrollView.getScrollX();
				int hsvw = GUI._GetChildRect(HScrollView).width();
				TrendGraphArea v = Areas.get(0);
				GraphLine splitter = (GraphLine)v.GraphObjects.FindObject(1, 16384);
				// When graph scrolling pushes the splitter out of view, the cursor moves to the
				// test under the view's centre; -1 means no test is there.
				if ((splitter.X1 < HVw) || (splitter.X1 > HVw + hsvw))
				{
					int ax = v.GetTestIndexByX(HVw + hsvw / 2);
					if (ax != -1)
					{
						// The point index is reversed back into a list position, and the list
						// scrolls to it.
						int NewPos = v.DrawPoints.length - ax - 1;
						SetCursorPos(NewPos);
						ResultList.scrollToPosition(NewPos);
					}
				}
			}
		});
	}
}
