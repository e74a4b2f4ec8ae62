/*
 * Base adapter that inflates every row from one layout id and leaves filling each row to a
 * subclass's UpdateView, with RViewHolder keeping the inflated root view.
 * RecyclerItemClickListener feeds touches to a GestureDetector. It turns taps and long presses
 * over a child into OnItemClick or OnLongItemClick calls that carry the adapter, the child view,
 * its adapter position and the touch coordinates.
 */
package ru.zenmevan.vk.mainuti;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewAdapter
	extends RecyclerView.Adapter {

	public final int ItemLayoutId;

	public RecyclerViewAdapter(int itemLayoutId) {
		ItemLayoutId = itemLayoutId;
	}//RecyclerViewAdapter

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		//Создание View
		View view = LayoutInflater
				.from(viewGroup.getContext())
				.inflate(ItemLayoutId, viewGroup, false);

		return new RViewHolder(view);
	}//onCreateViewHolder

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		// The cast holds because onCreateViewHolder always builds an RViewHolder; a subclass that
		// overrides it must keep that type.
		UpdateView(((RViewHolder)viewHolder).ItemView, i);
	}//onBindViewHolder

	/**
	 * Called on each bind with the row's root view and its adapter position.
	 */
	public abstract void UpdateView(View itemView, int i);

	public static class RViewHolder
		extends RecyclerView.ViewHolder {

		public View ItemView;

		public RViewHolder(View itemView) {
			super(itemView);
			ItemView = itemView;
		}//RViewHolder

	}//class RViewHolder

	public interface OnItemClickListener {

		public abstract void OnItemClick(RecyclerViewAdapter adapter,
														View view,
														int position,
														float x, float y);

		/** Вызывается при обнаружении долгого нажатия на элемент */
		public abstract void OnLongItemClick(RecyclerViewAdapter adapter,
															 View view,
															 int position,
															 float x, float y);
	}//OnItemClickListener

	/**
	 * Non-static inner class, so it is created through an adapter instance.
	 */
	public class RecyclerItemClickListener
		implements RecyclerView.OnItemTouchListener {

		public final OnItemClickListener mListener;

		public final GestureDetector mGestureDetector;

		public RecyclerItemClickListener(Context context,
													 final RecyclerView recy_view,
													 OnItemClickListener listener) {
			mListener = listener;
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// Returning true makes the detector's onTouchEvent report a completed tap,
					// which is what triggers OnItemClick.
					return true;
				}//onSingleTapUp

				@Override
				public void onLongPress(MotionEvent e) {

					View childView = recy_view.findChildViewUnder(e.getX(), e.getY());

					// Long presses are reported only over a child, with a listener set, and while
					// the list is not scrolling.
					if (childView != null && mListener != null && recy_view.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
						mListener.OnLongItemClick(
								(RecyclerViewAdapter)recy_view.getAdapter(),
								childView,
								recy_view.getChildAdapterPosition(childView),
								e.getX(),
								e.getY()
						);
					}//if
				}//onLongPress

			});//SimpleOnGestureListener
		}//ctor

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent motionEvent) {

			View childView = rv.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

			// Because of short-circuit order, the detector only sees events that land on a child
			// while a listener is set; a recognised tap is then consumed by returning true.
			if (childView != null && mListener != null && mGestureDetector.onTouchEvent(motionEvent) && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
				mListener.OnItemClick(
						(RecyclerViewAdapter)rv.getAdapter(),
						childView,
						rv.getChildAdapterPosition(childView),
						motionEvent.getX(),
						motionEvent.getY()
				);

				return true;
			}//if

			return false;
		}//onInterceptTouchEvent

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {

		}//onTouchEvent

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

		}//onRequestDisallowInterceptTouchEvent

	}//class RecyclerItemClickListener

}//class RecyclerViewAdapter
