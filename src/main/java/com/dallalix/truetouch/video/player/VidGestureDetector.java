/*
 * Turns each registered view's touch events into tap, drag and two-finger scale callbacks. The
 * public onTouch finds or creates a GestureState for the view, keyed by the view's hash code, and
 * passes it the event. The listener setters write into that same per-view state, so they work
 * before or after touches begin. Each GestureState is a small state machine (idle, press, wait,
 * drag, scale) that records the latest points and time through setReference and calls the
 * listeners. Taps are reported later, from a Timer, once no new press arrives within WAIT_TIMEOUT;
 * destroy cancels those timers and drops every state.
 */
package com.dallalix.truetouch.video.player;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The listener returns true for every event and keeps one GestureState per view hash code in
 * m_mapState.
 */
public final class VidGestureDetector implements View.OnTouchListener
{
    /**
     * class-def
     */
    public interface OnTapListener
    {
        /**
         * 轻按
         * @param tapCount : 轻按的次数(>= 1)
         * @param lastdown : 这串轻按中最后一次松开位置
         * @param tapTime : 这串轻按中最后一次松开时间
         */
        void onTap(int tapCount, PointF lastdown, long tapTime);
    }

    
    /**
     * Drag callbacks run on the thread that calls onTouch, while the view's GestureState lock is
     * held.
     */
    public interface OnDragListener
    {
        void onDragBegin(PointF pos, long time);
        void onDrag(PointF pos, long time);
        void onDragEnd(PointF pos, long time);
    }
    
    
    /**
     * Points are pointer indices 0 and 1 of the event, or the last recorded pair when a scale
     * ends.
     */
    public interface OnScaleListener
    {
        void onScaleBegin(PointF pos0, PointF pos1, long time);
        void onScale(PointF pos0, PointF pos1, long time);
        void onScaleEnd(PointF pos0, PointF pos1, long time);
    }
    
    
    /**
     * class-def
     */
    private class GestureState
    {
        /**
         * One of the STATE_* constants; the default branch treats any other value as idle.
         */
        private int   m_nState   	= STATE_IDLE;

        /**
         * Counts releases in one tap series; it is reset only when a press starts from idle and is
         * kept across a wait-to-press step.
         */
        private int   m_nTapCount 	= 0;
        /**
         * Non-null only while a tap report is pending; the timer task compares itself against this
         * field to tell whether it is still current.
         */
        private Timer m_tWaiting 	= null;
        
        /**
         * Pointer 0 of the last event passed to setReference.
         */
        private PointF m_pReferencePoint  = new PointF();
        /**
         * Pointer 1 of that event, or (0,0) when it had a single pointer.
         */
        private PointF m_pReferencePoint1 = new PointF();
        private long   m_lReferenceTime   = 0;

        private OnTapListener   m_onTap    = null;
        private OnDragListener  m_onDrag   = null;
        private OnScaleListener m_onScale  = null;
        
        
        /**
         * Cancelling and clearing the field under the lock means a timer task already waiting for
         * the lock finds m_tWaiting != timer and returns without calling onTap.
         */
        public synchronized void destroy()
        {
        	Log.v(TAG, "a GestureState is destroyed.");
        	if (m_tWaiting != null)
        	{
        		m_tWaiting.cancel();
        		m_tWaiting = null;
        	}
        }

        /**
         * Every path returns true. Most branches end with setReference, so later events are
         * compared with this one; a small move during a press is the exception.
         */
        public synchronized boolean onTouch (MotionEvent event)
        {
        	int nAction = event.getAction();
        	// Masking strips the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        	// match for any pointer.
        	nAction &= MotionEvent.ACTION_MASK;
        	
        	Log.v(TAG, getStateName(m_nState) + ", " + getActionName(nAction));
        	
            switch (m_nState)
            {
            default:
            	
            	m_nState = STATE_IDLE;
            	if (nAction == MotionEvent.ACTION_DOWN)
            	{
            		m_nState    = STATE_PRESS ;
            		// A press from idle starts a new tap series.
            		m_nTapCount = 0;
            		
                	setReference(event);
                	
            		return true;
            	}
            	
            	setReference(event);
            	Log.w(TAG, getStateName(m_nState) + ", ignore:" + getActionName(nAction));
            	
            	return true;
        		
            // Any event while waiting stops the pending tap report. A new press continues the
            // series with its count kept; any other action drops the series and onTap is never
            // called.
            case STATE_WAIT :
                
        		if (m_tWaiting != null)
        		{
        			m_tWaiting.cancel();
        			m_tWaiting = null;
        		}
        		
        		if (nAction == MotionEvent.ACTION_DOWN)
        		{
        			m_nState = STATE_PRESS;

                	setReference(event);
                	
        			return true;
        		}
        		
        		m_nState = STATE_IDLE;
            	setReference(event);
            	Log.w(TAG, getStateName(m_nState) + ", cancel by:" + getActionName(nAction));

        		return true;
        		
            case STATE_PRESS:
            	
                // The do/while(false) is a breakable block. The continue in a catch jumps to the
                // false condition, so it also leaves the block.
                do
                {
                	if (nAction == MotionEvent.ACTION_MOVE)
                	{
	                	try 
	                	{
	                    	// The distance is measured from the press point, because small moves
	                    	// do not update the reference. For example, a total move of (6,8)
	                    	// gives 10 and stays a press, while (6,9) gives about 10.8 and starts
	                    	// a drag.
	                    	float fx = event.getX() - m_pReferencePoint.x;
	                    	float fy = event.getY() - m_pReferencePoint.y;
	                        float f  = FloatMath.sqrt(fx * fx + fy * fy);
	                        
	                    	if (f > MIN_DISPLACEMENT)
	        				{
	                    		m_nState = STATE_DRAG;
	        					
	        					do
	        					{
	        						if (m_onDrag == null)
	        						{
	        							break;
	        						}
	        						
	        						PointF point = new PointF(event.getX(), event.getY());
	        						
	        						// onDragBegin gets the position that crossed the threshold,
	        						// not the original press point.
	        						m_onDrag.onDragBegin(point, event.getEventTime());
	        					}
	        					while (false);

	                        	setReference(event);
	        				}
			            	
			                break;
	                	}
	                	catch (IllegalArgumentException e)
	                	{
	                		e.printStackTrace();
	                		continue;
	                	}
                	}
                	
                	if (nAction == MotionEvent.ACTION_UP)
                	{
                		m_nState = STATE_WAIT;
                		
                		// Example: press, release (count 1, wait), press again within 300 ms
                		// (timer cancelled), release (count 2); 300 ms later onTap receives 2. If
                		// the second press moves more than 10, it becomes a drag and no tap is
                		// reported.
                		m_nTapCount++;
                		
            			TimerTask timerTask ;
            			
            			if (m_tWaiting != null)
            			{
            				m_tWaiting.cancel();
            				m_tWaiting = null;
            			}
                		
                		// report the collected taps once no further press arrives in time
                		m_tWaiting = new Timer();
                		final Timer timer = m_tWaiting;
                		// The timer task runs on the Timer's own background thread, so onTap is
                		// called off the thread that delivers touch events. It reports m_nTapCount
                		// and the reference point and time, which the ACTION_UP below has just
                		// refreshed. It holds the state's lock as onTouch does, and does nothing
                		// once a later event has cancelled or replaced its timer.
                		timerTask  = new TimerTask()
            			{
            				@Override
            				public void run ()
            				{
            					synchronized (GestureState.this)
            					{
            						if (m_tWaiting != timer)
            						{
            							return;
            						}
            						timer.cancel();
            						m_tWaiting = null;
            						
            						Log.v(TAG, getStateName(m_nState) + ", timeout");
            						
            						m_nState = STATE_IDLE;
            						
            						do 
            						{
            							if (m_onTap == null)
            							{
            								break;
            							}
            							
            							PointF point = new PointF();
            							point.set(m_pReferencePoint);
            							
            							m_onTap.onTap(m_nTapCount, point, m_lReferenceTime);
            						}
            						while (false);
            					}
            				}
            			};
                		
                		m_tWaiting.schedule(timerTask, WAIT_TIMEOUT);
                		
                    	setReference(event);
            			
                		break;
                	}
                	
                	// A second finger during a press goes straight to scaling.
                	if (nAction == MotionEvent.ACTION_POINTER_DOWN)
                	{
                		m_nState = STATE_SCALE;
                		
                		do 
                		{
                			if (m_onScale == null)
                			{
                				break;
                			}
                			
                			try
                			{
                				m_onScale.onScaleBegin(new PointF(event.getX(0), event.getY(0)),
                									   new PointF(event.getX(1), event.getY(1)), event.getEventTime());
                				
                				break;
                			}
                			catch (IllegalArgumentException e)
                    		{
                    			e.printStackTrace();
            					continue;
                    		}
                		}
                		while (false);
                			
                    	setReference(event);

                		break;
                	}

            		// Reached for any other action, such as ACTION_CANCEL, which ends the press
            		// without a tap.
            		m_nState = STATE_IDLE;
                	setReference(event);
                	Log.w(TAG, getStateName(m_nState) + ", cancel by:" + getActionName(nAction));
    				
            		break;
                }
                while (false);
                
                return true;
                
            case STATE_DRAG :
            	
            	do
            	{
                	if (nAction == MotionEvent.ACTION_MOVE)
                	{
                		do
                		{
                			if (m_onDrag == null)
                			{
                				break;
                			}
                			
                			try
                			{
                				PointF point = new PointF(event.getX(), event.getY());
                				m_onDrag.onDrag(point, event.getEventTime());
                				
                				break;
                			}
                    		catch (IllegalArgumentException e)
                    		{
                    			e.printStackTrace();
            					continue;
                    		}
                		}
                		while (false);

                    	setReference(event);
            			
                    	return true;
                	}
                	
                	if (nAction == MotionEvent.ACTION_POINTER_DOWN)
                	{
                		m_nState = STATE_SCALE;
                		
                		do 
                		{
    						// The drag is ended at the last recorded move point and time, so the
    						// drag listener sees its end before onScaleBegin.
    						if (m_onDrag == null)
    						{
    							break;
    						}
    						
    						PointF point = new PointF();
    						point.set(m_pReferencePoint);
    						
    						m_onDrag.onDragEnd(point, m_lReferenceTime);
    					}
    					while (false);
                		
    					do 
    					{
        					if (m_onScale == null)
        					{
        						break;
        					}
        					
        					try
        					{
                				m_onScale.onScaleBegin(new PointF(event.getX(0), event.getY(0)),
                									   new PointF(event.getX(1), event.getY(1)), event.getEventTime());
                				
                				break;
        					}
        					catch (IllegalArgumentException e)
                    		{
                    			e.printStackTrace();
            					continue;
                    		}
    					}
    					while (false);
    					
                    	setReference(event);
                    	
                		return true;
                	}
                	
                	break;
            	}
            	while (false);
            	
            	// Reached for every action except ACTION_MOVE and ACTION_POINTER_DOWN.
            	if (nAction == MotionEvent.ACTION_POINTER_UP)
            	{
            		m_nState = STATE_IDLE;

            		do
            		{
            			if (m_onDrag == null)
            			{
            				break;
            			}
            			
            			try
            			{
            				// Here the end point is taken from this event's first pointer. Leaving
            				// the try falls through to the false loop condition.
            				m_onDrag.onDragEnd(new PointF(event.getX(), event.getY()), event.getEventTime());
            			}
                		catch (IllegalArgumentException e)
                		{
                			e.printStackTrace();
            				continue;
                		}
            		}
            		while (false);
            		
                	setReference(event);
                	
            		break;
            	}
            	
            	// For ACTION_UP, ACTION_CANCEL and the rest, the drag ends at the last move's
            	// position and time, not at this event's.
            	m_nState = STATE_IDLE;
            	do 
            	{
					if (m_onDrag == null)
					{
						break;
					}
					
					PointF point = new PointF();
					point.set(m_pReferencePoint);
					
					m_onDrag.onDragEnd(point, m_lReferenceTime);
				}
				while (false);
            	setReference(event);
				Log.w(TAG, getStateName(m_nState) + ", end by:" + getActionName(nAction));
            	
            	break;
            	
            case STATE_SCALE:
            	
            	do
            	{
                	if (nAction == MotionEvent.ACTION_MOVE)
                	{
                    	// The reference is refreshed first, so onScale receives the current
                    	// positions of pointers 0 and 1.
                    	setReference(event);
                    	
                		do 
                		{
                			if (m_onScale == null)
                			{
                				break;
                			}
                			
                			// The listener gets the state's own PointF objects, which later
                			// setReference calls overwrite; a listener that keeps them must copy
                			// them.
                			m_onScale.onScale(m_pReferencePoint, m_pReferencePoint1, m_lReferenceTime);
                		}
                		while (false);

                		return true;
                	}
            	}
            	while (false);
            	
            	// Any other action, including a finger lifting, ends the scale. Moves of a
            	// remaining finger are then ignored in idle until a new ACTION_DOWN.
            	m_nState = STATE_IDLE;
            	do 
            	{
					if (m_onScale == null)
					{
						break;
					}
					
					// This reports the last move's positions in the same objects that the
					// setReference below overwrites at once.
					m_onScale.onScaleEnd(m_pReferencePoint, m_pReferencePoint1, m_lReferenceTime);
				}
				while (false);
            	setReference(event);
				Log.w(TAG, getStateName(m_nState) + ", end by:" + getActionName(nAction));
            	
            	break;
            }
            
            return true;
        }
        
        
        /**
         * Records the event time and up to two pointer positions; with no pointers, both points
         * become (0,0).
         */
        public void setReference(MotionEvent event)
        {
        	m_lReferenceTime   = event.getEventTime();
        	
        	try 
        	{
	        	// If getX or getY throws, the time is already updated but the points may keep
	        	// their old values.
	        	if (event.getPointerCount() > 0)
	            {
	            	m_pReferencePoint.set(event.getX(), event.getY());

	            	if (event.getPointerCount() > 1)
	            	{
		            	// The second point is the pointer at index 1.
		            	m_pReferencePoint1.set(event.getX(1), event.getY(1));
		            	
		            	return;
	            	}
	            	
	            	m_pReferencePoint1.set(0.0F, 0.0F);
	            	return;
	            }
	        	
	        	m_pReferencePoint.set(0.0F, 0.0F);
	        	m_pReferencePoint1.set(0.0F, 0.0F);
	        	return;
        	}
        	catch (IllegalArgumentException e)
        	{
        		e.printStackTrace();
        		return;
        	}
        }
    }
    
    
    /**
     * constant area
     */
    private static final String   TAG				   = "VidGestureDetector.java";

    /**
     * Milliseconds passed to Timer.schedule; this is the window between a release and the next
     * press of the same tap series.
     */
    private static final long     WAIT_TIMEOUT         = 300;
    /**
     * Compared with a strict greater-than against the straight-line distance in event coordinates.
     */
    private static final float    MIN_DISPLACEMENT     = 10;

    // 手势状态枚举
    private static final int STATE_IDLE                = 0;
    /**
     * Only STATE_IDLE is the initial value; the other states are entered from onTouch's
     * transitions.
     */
    private static final int STATE_WAIT                = 1;
    private static final int STATE_PRESS               = 2;
    private static final int STATE_DRAG                = 3;
    private static final int STATE_SCALE               = 4;
    
    
    /**
     * variable area
     */
    private HashMap<Integer, GestureState> m_mapState = new HashMap<Integer, GestureState>();
    
    
    /**
     * function area : static
     */
    public static final String getActionName(int nAction)
    {
        // Expects an action already masked with ACTION_MASK; unmasked pointer actions fall to the
        // default.
        switch (nAction)
        {
        case MotionEvent.ACTION_DOWN:
            return "ACTION_DOWN";
        	
        case MotionEvent.ACTION_UP:
            return "ACTION_UP";
        	
        case MotionEvent.ACTION_MOVE:
            return "ACTION_MOVE";
        	
        case MotionEvent.ACTION_CANCEL:
        	return "ACTION_CANCEL";
        	
        case MotionEvent.ACTION_OUTSIDE:
        	return "ACTION_OUTSIDE";

        case MotionEvent.ACTION_POINTER_DOWN:
        	return "ACTION_POINTER_DOWN";
        	
        case MotionEvent.ACTION_POINTER_UP:
        	return "ACTION_POINTER_UP";
        	
        case MotionEvent.ACTION_HOVER_MOVE:
        	return "ACTION_HOVER_MOVE";
        	
        case MotionEvent.ACTION_SCROLL:
        	return "ACTION_SCROLL";
        	
        case MotionEvent.ACTION_HOVER_ENTER:
        	return "ACTION_HOVER_ENTER";
        	
        case MotionEvent.ACTION_HOVER_EXIT:
        	return "ACTION_HOVER_EXIT";
            
        default:
            return "action_unknown";
        }
    }
    
    
    public static final String getStateName(int nStateType)
    {
        switch (nStateType)
        {
        case STATE_IDLE:
            return "STATE_IDLE";
        	
        case STATE_WAIT:
            return "STATE_WAIT";

        case STATE_PRESS:
            return "STATE_PRESS";

        case STATE_DRAG:
            return "STATE_DRAG";
        	
        case STATE_SCALE:
            return "STATE_SCALE";
            
        default:
            return "state_unknown";
        }
    }

    
    /**
     * function area : public
     */
    public void destroy()
    {
    	// Cancels each state's pending tap timer before the map is cleared; a later touch or
    	// setter creates fresh state.
    	Iterator<GestureState> iterator = m_mapState.values().iterator();
    	while (iterator.hasNext())
    	{
    		GestureState gestureState = iterator.next();
    		gestureState.destroy();
    	}
    	m_mapState.clear();
    }
    
    
    public final boolean isHit(View view, PointF point)
    {
    	// A view that is INVISIBLE or GONE is never hit.
    	if (view.getVisibility() == View.VISIBLE)
    	{
    		Rect rect = new Rect();
    		// getHitRect gives the view's bounds in its parent's coordinates, so the point must be
    		// in that space too.
    		view.getHitRect(rect);
    		
    		// Adding 0.5 and truncating rounds non-negative coordinates, e.g. (10.4, 20.6) is
    		// tested as (10, 21).
    		return rect.contains((int)(point.x + 0.5F), (int)(point.y + 0.5F));
    	}

    	return false;
    }
    
    
    /**
     * function area : override
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
    	GestureState gestureState;
    	// Views with equal hash codes share one state, and the map keeps each state until destroy.
    	Integer      viewKey = view.hashCode();
    	
    	if (m_mapState.containsKey(viewKey))
    	{
    		gestureState = m_mapState.get(viewKey);
    	}
    	else
    	{
    		gestureState = new GestureState();
    		m_mapState.put(viewKey, gestureState);
    	}
    	
    	Log.v(TAG, "view:" + Integer.toString(viewKey));
    	
    	// Returning true consumes the event, so the view keeps receiving the rest of the gesture.
    	return gestureState.onTouch(event);
    }
    
    
    /**
     * function area : public
     */
	public void setOnDragListener(View view, OnDragListener onDrag)
    {
    	GestureState gestureState;
    	Integer      viewKey = view.hashCode();
    	
    	if (m_mapState.containsKey(viewKey))
    	{
    		gestureState = m_mapState.get(viewKey);
    	}
    	else
    	{
    		gestureState = new GestureState();
    		m_mapState.put(viewKey, gestureState);
    	}
    	
    	// The new listener is used from the next callback onward, even in the middle of a gesture.
    	gestureState.m_onDrag = onDrag;
    }
	
	
    public void setOnScaleListener(View view, OnScaleListener onScale)
    {
    	GestureState gestureState;
    	Integer      viewKey = view.hashCode();
    	
    	if (m_mapState.containsKey(viewKey))
    	{
    		gestureState = m_mapState.get(viewKey);
    	}
    	else
    	{
    		gestureState = new GestureState();
    		m_mapState.put(viewKey, gestureState);
    	}
    	
    	// Setting null stops scale callbacks but does not change the state transitions.
    	gestureState.m_onScale = onScale;
    }
	
    
    public void setOnTapListener(View view, OnTapListener onTap)
    {
    	GestureState gestureState;
    	Integer      viewKey = view.hashCode();
    	
    	if (m_mapState.containsKey(viewKey))
    	{
    		gestureState = m_mapState.get(viewKey);
    	}
    	else
    	{
    		gestureState = new GestureState();
    		m_mapState.put(viewKey, gestureState);
    	}
    	
    	// The timer task reads this field when it fires, so a listener changed during the wait
    	// receives the pending tap.
    	gestureState.m_onTap = onTap;
    }
}
