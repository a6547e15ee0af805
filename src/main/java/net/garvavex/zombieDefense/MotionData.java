/*
 * Turns an Android MotionEvent into an array of immutable Pointer snapshots that carry the
 * position, whether the pointer went down or up, and a pointer id. Legacy reads only the primary
 * pointer. MultiTouch decodes the action's pointer index for down and up and reports every pointer
 * on move. It falls back to Legacy for any other action or when decoding throws.
 */
package net.garvavex.zombieDefense;

import android.view.MotionEvent;

public class MotionData {
    public static class Pointer {
        public final float X;
        public final float Y;
        public final boolean Pressed;
		public final boolean Unpressed;
        /**
         * MultiTouch stores the event's pointer id here, which stays stable while the finger is
         * down, not its array index. Legacy always stores 0.
         */
        public final int Index;
        public Pointer(float x, float y, boolean pressed, boolean unpressed, int index) {
            X = x;
            Y = y;
            Pressed = pressed;
			Unpressed = unpressed;
            Index = index;
        }
    }
    public static class Legacy {
        /**
         * Compares the raw action without masking. A secondary finger's down or up, which carries
         * pointer bits, therefore reports neither pressed nor unpressed.
         */
        public static Pointer[] getPointers(MotionEvent event) {
            return new Pointer[] {
                    new Pointer(
                            event.getX(),
                            event.getY(),
                            event.getAction() == MotionEvent.ACTION_DOWN,
                            event.getAction() == MotionEvent.ACTION_UP,
                            0)
            };
        }
    }
    public static class MultiTouch {
        public static Pointer[] getPointers(MotionEvent event) {
            try {
                int idx;
                Pointer[] pointers;
                // Masking removes the pointer-index bits, so primary and secondary down and up
                // events share a case.
                switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    // The index sits in the ACTION_POINTER_ID_MASK bits above the shift. For
                    // example, action 0x0105 masks to ACTION_POINTER_DOWN, and (0x0105 & 0xFF00)
                    // >> 8 gives index 1.
                    idx  = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    return new Pointer[] {
                            new Pointer(
                                    event.getX(idx),
                                    event.getY(idx),
                                    true,
                                    false,
                                    event.getPointerId(idx))
                    };
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    idx  = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    return new Pointer[] {
                            new Pointer(
                                    event.getX(idx),
                                    event.getY(idx),
                                    false,
                                    true,
                                    event.getPointerId(idx))
                    };
                // A move event carries every active pointer, so one Pointer is built for each,
                // none marked pressed or unpressed.
                case MotionEvent.ACTION_MOVE:
                    pointers = new Pointer[event.getPointerCount()];
                    for( int i = 0; i < pointers.length; i++)
                        pointers[i] = new Pointer(
                                event.getX(i),
                                event.getY(i),
                                false,
                                false,
                                event.getPointerId(i));
                    return pointers;
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
            // Reached for actions not handled above, such as cancel, or after an exception. It
            // reports only the primary pointer.
            return Legacy.getPointers(event);
        }
    }
}
