package ru.zenmevan.vk.mainuti;

/**
 * Список контролов, находящихся в ViewGroup
 */
public class SSChildren extends PSContainer<DlgItemDescr>{
	/**
	 * Dialog interface that SIFragment uses to find each child's view by ResId.
	 */
	public DlgInterface SIFrg;
	public SSChildren(DlgInterface ReferrerDlg_){
		SIFrg = ReferrerDlg_;
	}
}
