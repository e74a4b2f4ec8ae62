/*
 * Models a fragment-like dialog page that reaches the screen only through a DlgInterface. It keeps
 * child item descriptors, a response table and rules that tie the enabled state or visibility of
 * views to whether a source view is checked. __onCreateView must run once the root view exists: it
 * binds each child to its view, fills it with data, sets ViewCreated and applies the rules. After
 * that, the response table's listeners call OnChildClick and UpdateDepEnables for each UI event.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;
import android.view.ViewGroup;

/**
 * Аналог фрагмента Android
 */
public class SIFragment{
	public int ResId;
	/**
	 * When false, OnChildClick ignores clicks, so children are not notified as the user clicks.
	 */
	public boolean SetDataAtRealTime = true;
	public final DlgInterface InterfaceObject;
	public final SSChildren Children;
	public final ResponseTable RespTable;
	public boolean ViewCreated;
	/**
	 * May stay null, in which case UpdateDepEnables does nothing.
	 */
	public PSContainer<Dependency> Dependencies;
	/**
	 * Linear search in which the first child with a matching ResId wins. Null means no child has
	 * that id.
	 */
	public DlgItemDescr GetDlgItem(int ChildId){
		for (DlgItemDescr d : Children)
			if (d.ResId == ChildId)
				return d;
		return null;
	}

	public void OnChildClick(int ChildId){
		if (!SetDataAtRealTime)
			return;
		DlgItemDescr ChildObj = GetDlgItem(ChildId);
		if (ChildObj != null)
			ChildObj.OnClick();
	}

	public static class OnClickPars{
		public int ViewId;
		public GUI.SimpleOnClickListener Listener;
		public GUI.SimpleOnClickListener LongListener;

		public OnClickPars(int ViewId_, GUI.SimpleOnClickListener OnClick_, GUI.SimpleOnClickListener OnLongClick_){
			ViewId = ViewId_;
			Listener = OnClick_;
			LongListener = OnLongClick_;
		}
	}

	public final PSContainer<OnClickPars> OCPars = new PSContainer<>();

	/**
	 * Scratch list of dependent ids already set during one UpdateDepEnables pass. It is created
	 * lazily and emptied when the pass ends.
	 */
	public PSContainer<Integer> handled_ids;

	/**
	 * Rules are applied in list order, and the first rule that touches a dependent id decides its
	 * state for the pass. Later rules naming the same id are skipped.
	 */
	public void UpdateDepEnables(){
		if (Dependencies == null)
			return;
		if (handled_ids == null)
			handled_ids = new PSContainer<Integer>();
		for (Dependency dep : Dependencies){
			if (dep.ResIdFrom <= 0)
				continue;
			boolean MonolEnabled = InterfaceObject.IsChecked(dep.ResIdFrom);
			// DepType is compared by equality. For DepType 2 with an unchecked source,
			// MonolEnabled becomes true and the default branch enables each dependent.
			if (dep.DepType == Dependency.RID_DEP_INVERSE) //Инверсная зависимость
				MonolEnabled = !MonolEnabled;
			for (int id : dep.Dependents){
				if (handled_ids.Find(id) != null) //Если id попадает в список обработанных, то правило не применяется
					continue;
				switch (dep.DepType){
				case Dependency.RID_DEP_GONE:
				case Dependency.RID_DEP_INVISIBLE:
					// A GONE rule (8) with an unchecked source gives View.GONE, and with a checked
					// source gives View.VISIBLE. An INVISIBLE rule (4) gives View.INVISIBLE
					// instead of GONE.
					InterfaceObject.ShowChild(id, MonolEnabled ? View.VISIBLE : (dep.DepType==Dependency.RID_DEP_GONE ? View.GONE : View.INVISIBLE));
					break;
				default:
					InterfaceObject.EnableChild(id, MonolEnabled);
					break;
				}
				handled_ids.add(id);
			}
		}
		handled_ids.clear();
	}
	public void __onCreateView(){
		View RootView = InterfaceObject.GetRootView();
		// Назначает обработчик нажатий для записей таблицы ответов
		if (RootView instanceof ViewGroup)
			for (ResponseEntry Entry : RespTable)
				RootView.findViewById(0).setOnClickListener(RespTable.OnClickListener);
		// Each child is bound to the view with its ResId before SetData runs, so SetData works on
		// a bound view.
		for (DlgItemDescr param : Children){
			param.OnViewCreate(Children.SIFrg.findViewById(param.ResId));
			param.SetData();
		}
		// Set only after every child is bound and filled, so listener events fired during SetData
		// are ignored.
		ViewCreated = true;
		UpdateDepEnables();
	}

	/**
	 * One rule: the checked state of the ResIdFrom view drives each listed dependent id.
	 */
	public static class Dependency{
		public int ResIdFrom;
		/**
		 * Only 4 and 8 change visibility. Every other value enables or disables, and 2 also
		 * inverts the source state.
		 */
		public int DepType;
		public static final int RID_DEP_INVERSE = 2; //Состояние источника инвертируется
		public static final int RID_DEP_INVISIBLE = 4; //Если источник не отмечен - элементы невидимы
		public static final int RID_DEP_GONE = 8; // Invisible, но не занимает места
		public int Dependents[];

		public Dependency(int ResIdFrom_, int DepType_, int ... Dependents_){
			ResIdFrom = ResIdFrom_;
			DepType = DepType_;
			// Copied, so later changes to the caller's array do not alter the rule.
			Dependents = new int[Dependents_.length];
			System.arraycopy(Dependents_, 0, Dependents, 0, Dependents_.length);
		}
	}

	public SIFragment(DlgInterface DlgInterface_, int ResLayout_, ResponseEntry... RespEntries){
		InterfaceObject = DlgInterface_;
		ResId = ResLayout_;
		Children = new SSChildren(DlgInterface_);
		RespTable = new ResponseTable(this, RespEntries);
	}
}
