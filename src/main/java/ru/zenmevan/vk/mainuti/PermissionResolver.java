package ru.zenmevan.vk.mainuti;

/**
 * Предоставляет механизм для запроса разрешений приложением на использование определеннных
 * устройств.
 */
public class PermissionResolver
	extends PSContainer<PermissionResolver.PMItem> {

	public int RequestCode;

	public PermissionResolver(int reqcode, String... perms) {
		RequestCode = reqcode;

		for (String perm : perms)
			AddItem(perm);
	}//PermissionResolver

	/**
	 * Добвление разрешения в список рзарешений, запрашиваемых приложением
	 *
	 * @param permission - добавляемое разрешение
	 * @see PMItem
	 * @see PermissionResolver
	 */
	public void AddItem(String permission) {
		if (permission == null) return;

		for (PMItem item : this) {
			if (item.Name.equals(permission))
				return;
		}//for item

		add(new PMItem(permission));
	}//AddItem

	/**
	 * Есть ли в наличии отказавшие разрешения?
	 *
	 * @see PMItem
	 * @see PermissionResolver
	 */
	public boolean HaveDenied() {
		for (PermissionResolver.PMItem item : this) {
			if (item.IsDenied)
				return true;
		}//for item

		return false;
	}//HaveDenied

	/**
	 *  Убирает значения форсированного обнаружения отказа в разрешении.
	 * Внимание! Проверка на наличие разрешений становится ненадежной!
	 *
	 * @see PMItem
	 * @see PermissionResolver
	 */
	public void ResetDenied() {
		for (PermissionResolver.PMItem item : this) {
			item.IsDenied = false;
		}//for item
	}//ResetDenied

	public static class PMItem {

		public boolean IsDenied;
		public boolean Requesting;
		public String Name;

		public PMItem(String name) {
			Name = name;
		}//PMItem

		public boolean IsGranted() {
			return MainUti.IsPermissionGranted(Name);
		}//IsGranted

	}//class PMItem

}//class PermissionResolver
