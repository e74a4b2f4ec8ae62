/*
 * Holds the response entries of an SIFragment and supplies three shared listeners that pass click,
 * radio-group and compound-button events into the owning fragment. Each listener does nothing
 * until the fragment's ViewCreated flag is set. It then hands the id to OnChildClick, recomputes
 * enables through UpdateDepEnables and forwards the id to the dialog interface's EvCommand, in
 * that order. A FindEntry lookup then decides whether the handler returns or throws.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Таблица ответов - компонента SIFragment
 */
public class ResponseTable extends PSContainer<ResponseEntry>{
	/**
	 * Owning fragment, fixed in the constructor. The listeners read its ViewCreated flag and call
	 * into it.
	 */
	public final SIFragment SIFrg;

	/**
	 * Returns the first entry only when id is zero and the table is not empty. Any other id, or an
	 * empty table, gives null.
	 */
	private ResponseEntry FindEntry(int id){
		for (ResponseEntry Entry : this)
			if (id == 0)
				return Entry;
		return null;
	}

	public class POnClickListener implements View.OnClickListener{
		public void onClick(View v){
			// Events arriving before __onCreateView has bound every child are dropped.
			if (!SIFrg.ViewCreated)
				return;
			int id = v.getId();
			SIFrg.OnChildClick(id);
			SIFrg.UpdateDepEnables();
			SIFrg.InterfaceObject.EvCommand(id);
			// A radio button always returns here. For any other view the throw below happens only
			// when its id is 0 and the table holds an entry.
			if (v instanceof RadioButton || FindEntry(id) == null)
				return;
			// Для найденной записи ответа обработка недоступна
			throw new NullPointerException();
		}
	};

	/**
	 * Gets the group's id for OnChildClick, but the newly checked button's id for EvCommand and
	 * FindEntry.
	 */
	public class PRadioButtonOnCheckedChangedListener implements RadioGroup.OnCheckedChangeListener{
		public void onCheckedChanged(RadioGroup group, int id){
			if (!SIFrg.ViewCreated)
				return;
			SIFrg.OnChildClick(group.getId());
			SIFrg.UpdateDepEnables();

			SIFrg.InterfaceObject.EvCommand(id);
			if (FindEntry(id) == null)
				return;
			// Для найденной записи ответа обработка недоступна
			throw new NullPointerException();
		}
	};

	public class PCompoundButtonOnCheckedChangedListener implements CompoundButton.OnCheckedChangeListener{
		/**
		 * Fires on both check and uncheck. isChecked is not read, because UpdateDepEnables asks
		 * the dialog for the state instead.
		 */
		public void onCheckedChanged(CompoundButton cb, boolean isChecked){
			if (!SIFrg.ViewCreated)
				return;
			int id = cb.getId();
			SIFrg.OnChildClick(id);
			SIFrg.UpdateDepEnables();
			SIFrg.InterfaceObject.EvCommand(id);

			if (cb instanceof RadioButton || FindEntry(cb.getId()) == null)
				return;
			// Для найденной записи ответа обработка недоступна
			throw new NullPointerException();
		}
	};

	/**
	 * One instance of each listener is shared by every view it is set on, so views are told apart
	 * only by their ids.
	 */
	public POnClickListener OnClickListener = new POnClickListener();
	public PRadioButtonOnCheckedChangedListener RadioOnClickListener = new PRadioButtonOnCheckedChangedListener();
	public PCompoundButtonOnCheckedChangedListener CompoundButtonOnCheckedChangeListener = new PCompoundButtonOnCheckedChangedListener();

	/**
	 * A null varargs array leaves the table empty. Otherwise entries are added in the given order.
	 */
	public ResponseTable(SIFragment _SIFragment, ResponseEntry... RespEntries){
		SIFrg = _SIFragment;
		if (RespEntries != null)
			for (ResponseEntry Entry : RespEntries)
				add(Entry);
	}
}
