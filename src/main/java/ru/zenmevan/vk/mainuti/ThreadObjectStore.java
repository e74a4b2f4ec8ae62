/*
 * Caches one object for each pair of thread and call site. The object is created through Creator
 * on first request, and later calls from the same thread and site get the same instance back. A
 * call site is found by walking the current stack past the GetObject frames and hashing the first
 * frame beyond them. Every store adds itself to the static Stores list, and lookups and insertions
 * run under the store's own lock.
 */
package ru.zenmevan.vk.mainuti;

/**
 * Хранит обьекты, отдельные для каждого потока и места вызова
 */

public class ThreadObjectStore<T> extends PSContainer<ThreadObjectStore<T>.ThreadObject> {
	public static final PSContainer<ThreadObjectStore> Stores = new PSContainer<>();

	static {
		new MainUti.ThreadEnumerator();
	}

	public interface ThreadObjectCreator<T> {T Create();}
	public final ThreadObjectCreator<T> Creator;

	public ThreadObjectStore(ThreadObjectCreator<T> Creator_){
		super(4);
		Creator = Creator_;
		Stores.add(this);
	}

	public final int GetStackTraceEId(StackTraceElement ste){
		int RhStep = ste.hashCode();
		RhStep = 31 * RhStep + RhStep + ste.getLineNumber();
		return RhStep;
	}

	/**
	 * Возвращает идентификатор места вызова {GetObject} или -1, если его не определить (в т.ч. при рекурсии)
	 */
	public final int GetCallpointId(){
		// Finds the first GetObject frame, skips further consecutive GetObject frames and takes
		// the next frame as the caller. Equal ids in any two adjacent outer frames count as
		// recursion and give -1, as does a stack with no GetObject frame.
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stes.length; i++){
			String _Enter = stes[i].getMethodName();
			if (_Enter.equals("GetObject")){
				while (++i < stes.length){
					_Enter = stes[i].getMethodName();
					if (_Enter.equals("GetObject"))
						continue;
					for (int _i = i + 1; _i < stes.length - 1; ++_i){
						int _ie = GetStackTraceEId(stes[_i]);
						if (_ie == GetStackTraceEId(stes[_i + 1]))
							return -1;
					}
					return GetStackTraceEId(stes[i]);
				}
				break;
			}
		}
		return -1;
	}

	/**
	 * Возвращает новый/проинициализированный обьект
	 */
	public T GetObject(){
		long ThreadId = Thread.currentThread().getId();
		synchronized (this){
			int CallpointId = GetCallpointId();
			// Unidentified call sites get a fresh object that is never cached.
			if (CallpointId == -1)
				return Creator.Create();
			// Linear scan, in which an entry must match both call site and thread.
			for (ThreadObject to : this)
				if (to.CallerId == CallpointId && to.ThreadId == ThreadId)
					return to.Obj;

			// The ThreadObject constructor computes the thread and call site itself. It runs
			// inside GetObject, so the walk skips the same GetObject frames.
			ThreadObject to = new ThreadObject();
			add(to);
			return to.Obj;
		}
	}

	public class ThreadObject{
		public T Obj;
		public long ThreadId;
		public int CallerId;

		public ThreadObject(){
			Obj = Creator.Create();
			ThreadId = Thread.currentThread().getId();
			CallerId = GetCallpointId();
		}
	}
}
