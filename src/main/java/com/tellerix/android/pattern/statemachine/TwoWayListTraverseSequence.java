package com.tellerix.android.pattern.statemachine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sequence used to traverse a two way list. Based on a list of states this sequence traverses backwards and forwards
 * through the list. This class is not thread-safe and should only be accessed by one thread at a time.
 * 
 * @param <S> the type of elements contained in this class.
 */
public class TwoWayListTraverseSequence<S> extends AbstractStateMachine<List<S>, Direction, S> {
    /**
     * This extension of MarshalledState contains the list of states which are used by the sequence together
     * with the current position.
     * 
     * @param <S> the type of elements contained in this class.
     */
    public static class MarshalledState<S> extends AbstractStateMachine.MarshalledState {
        /**
         * POSITION_NOT_INITIALIZED exactly when uninitialized; validateState enforces this.
         */
        private final int mCurrentPosition;
        private List<S> mList;

        public static final Parcelable.Creator<MarshalledState> CREATOR = new Parcelable.Creator<MarshalledState>() {
            public MarshalledState createFromParcel(Parcel in) {
                return new MarshalledState(in);
            }

            public MarshalledState[] newArray(int size) {
                return new MarshalledState[size];
            }
        };

        /**
         * Reads in the same order writeToParcel writes: base flag, list, position.
         */
        @SuppressWarnings("unchecked")
        protected MarshalledState(Parcel in) {
            super(in);
            mList = new ArrayList<S>();
            in.readList(mList, null);
            // A null list is written as an empty list, so empty reads back as null. An initialized
            // sequence never holds an empty list, because initialization reads element 0.
            if (mList.size() == 0) {
                mList = null;
            }
            mCurrentPosition = in.readInt();
        }

        /**
         * @return the position in the sequence represented by this object.
         */
        public int getCurrentPosition() {
            return mCurrentPosition;
        }

        /**
         * Constructs an instance given current position and list of items.
         * 
         * @param currentPosition the current position in the list
         * @param initialized true if the list is initialized.
         * @param list the list of states
         */
        public MarshalledState(int currentPosition, boolean initialized, List<S> list) {
            super(initialized);
            mCurrentPosition = currentPosition;
            mList = list;
            // Throws IllegalStateException unless position -1 and a null list go with
            // uninitialized, and any other position and a non-null list go with initialized.
            validateState(initialized);
        }

        private void validateState(boolean initialized) {
            if ((mCurrentPosition == TwoWayListTraverseSequence.POSITION_NOT_INITIALIZED && initialized)
                    || (mCurrentPosition != TwoWayListTraverseSequence.POSITION_NOT_INITIALIZED && !initialized)) {
                throw new IllegalStateException("Position in iterator is " + mCurrentPosition
                        + " but initialization state is " + initialized);
            }

            if ((mList == null && initialized) || (mList != null && !initialized)) {
                throw new IllegalStateException("Init type is " + mList + " but initialization state is "
                        + initialized);
            }
        }

        /**
         * @return A representation of the list of states in this sequence.
         */
        private List<S> getInitList() {
            return mList;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Writes the null list as an empty list, so the reader sees a list either way.
            dest.writeList(mList != null ? mList : Collections.EMPTY_LIST);
            dest.writeInt(mCurrentPosition);
        }

    }

    /**
     * Position sentinel for "not initialized". Both MarshalledState.validateState and
     * isInInitialState rely on it being negative.
     */
    private static final int POSITION_NOT_INITIALIZED = -1;

    private List<S> mList;

    private int mCurrentPosition = POSITION_NOT_INITIALIZED;

    /*
     * default no-args constructor.
     */
    public TwoWayListTraverseSequence() {}

    /**
     * Restores a sequence from its marshalled state.
     * 
     * @param state the marshalled state representing the full state of this sequence.
     */
    public TwoWayListTraverseSequence(MarshalledState<S> state) {
        // Restores the flag, the position and the list. getCurrentState() stays null until the
        // next transition.
        super(state);
        mCurrentPosition = state.getCurrentPosition();
        mList = state.getInitList();
    }

    @Override
    protected S innerInitialState(List<S> list) {
        mList = list;
        // Starts at index 0. An empty list throws IndexOutOfBoundsException and leaves the machine
        // uninitialized. The list is kept by reference, not copied.
        mCurrentPosition = 0;
        return mList.get(mCurrentPosition);
    }

    @Override
    protected S innerTransite(Direction direction) {
        S result;
        // Only FORWARD and BACK move. FAST_FORWARD reaches the default branch and throws
        // IllegalStateException, and a null direction throws NullPointerException.
        switch (direction) {
        case FORWARD:
            result = moveForward();
            break;
        case BACK:
            result = moveBackward();
            break;
        default:
            throw new IllegalStateException("Direction not known " + direction);
        }
        return result;
    }

    private S moveBackward() {
        S result;
        // At index 0 the position does not change and null is returned. The base class then
        // records null as the current state.
        if (isInInitialState()) {
            result = null;
        } else {
            mCurrentPosition--;
            result = mList.get(mCurrentPosition);
        }
        return result;
    }

    private S moveForward() {
        S result;
        // At the last index the position does not change and null is returned. With 3 elements,
        // forward from index 2 gives null and stays at 2.
        if (isInFinalState()) {
            result = null;
        } else {
            mCurrentPosition++;
            result = mList.get(mCurrentPosition);
        }
        return result;
    }

    @Override
    protected void innerFlush() {
        mList = null;
        mCurrentPosition = POSITION_NOT_INITIALIZED;
    }

    @Override
    public boolean isInFinalState() {
        // Needs a non-null list. With 3 elements, the final position is 2.
        return mCurrentPosition == (mList.size() - 1);
    }

    @Override
    public boolean isInInitialState() {
        // False before initialization, because the position is then -1.
        return mCurrentPosition == 0;
    }

    @Override
    public Parcelable getMarshalledState() {
        // The list is passed by reference, along with the current position and initialization
        // flag.
        return new TwoWayListTraverseSequence.MarshalledState<S>(mCurrentPosition, isInitialized(), mList);
    }
}
