/*
 * Provides the bookkeeping shared by simple state machines: an initialized flag and the current
 * state, with the real work left to the subclass hooks innerInitialState, innerTransite and
 * innerFlush. initialState must run before transite, and flush returns the machine to the
 * uninitialized condition so initialState can run again. MarshalledState is a Parcelable that
 * carries only the initialized flag; subclasses extend it with their own fields.
 * getMarshalledState throws unless a subclass overrides it.
 */
package com.tellerix.android.pattern.statemachine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class for implementing a simple state machine.
 * 
 * @param <I> info needed to initialize this state machine.
 * @param <P> transition info for going from one state to another.
 * @param <S> the states of this state machine
 */

public abstract class AbstractStateMachine<I, P, S> implements SimpleStateMachine<I, P, S> {
    /**
     * Becomes true only after initialState's hook returns and is cleared by flush;
     * validateInitialized checks it before every initialState and transite.
     */
    private boolean mInitialized = false;
    /**
     * Stays null until initialState runs; after transite it holds whatever innerTransite returned,
     * which may be null.
     */
    private S mCurrentState = null;

    /**
     * Subclasses call super first, so the flag is always the first value in the parcel and their
     * own fields follow it.
     */
    protected static class MarshalledState implements Parcelable {
        private final boolean mInitialized;

        public static final Parcelable.Creator<MarshalledState> CREATOR = new Parcelable.Creator<MarshalledState>() {
            public MarshalledState createFromParcel(Parcel in) {
                return new MarshalledState(in);
            }

            @Override
            public MarshalledState[] newArray(int size) {
                return new MarshalledState[size];
            }
        };

        /**
         * Reads the flag from the first int in the parcel; a subclass reading more fields must
         * call this constructor before reading them.
         */
        protected MarshalledState(Parcel in) {
            this.mInitialized = fromInt(in.readInt());
        }

        public MarshalledState(boolean initialized) {
            mInitialized = initialized;
        }

        public boolean getInitialized() {
            return mInitialized;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(toInt(mInitialized));
        }

        protected int toInt(boolean val) {
            return val ? 1 : 0;
        }

        /**
         * Only exactly 1 reads as true, so a stray value such as 2 restores as false.
         */
        protected boolean fromInt(int val) {
            return val == 1 ? true : false;
        }

    }

    /*
     * no specific state.
     */
    public AbstractStateMachine() {}

    /**
     * Restores only the flag; the current state stays null, so a subclass must restore its own
     * data itself.
     */
    protected AbstractStateMachine(MarshalledState state) {
        mInitialized = state.getInitialized();
    }

    @Override
    public void flush() {
        // The base fields are cleared before the subclass hook runs, and afterwards initialState
        // is allowed again.
        mInitialized = false;
        mCurrentState = null;
        innerFlush();
    }

    protected abstract void innerFlush();

    @Override
    public S initialState(I initializationInfo) {
        // Throws IllegalStateException on a second call unless flush ran in between.
        validateInitialized(false);
        mCurrentState = innerInitialState(initializationInfo);
        // The flag is set only after the hook returns, so if innerInitialState throws, the machine
        // stays uninitialized.
        mInitialized = true;
        return mCurrentState;
    }

    protected abstract S innerInitialState(I initializationInfo);

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public S transite(P transitionInfo) {
        // Throws IllegalStateException if initialState has not run yet.
        validateInitialized(true);
        mCurrentState = innerTransite(transitionInfo);
        return mCurrentState;
    }

    protected abstract S innerTransite(P transitionInfo);

    @Override
    public S getCurrentState() {
        return mCurrentState;
    }

    @Override
    public Parcelable getMarshalledState() {
        throw new UnsupportedOperationException("Marshalling of this sequence type is not supported");
    }

    /**
     * Passing false requires an uninitialized machine; passing true requires an initialized one.
     */
    private void validateInitialized(boolean mustBeInitialized) {
        if (mInitialized && !mustBeInitialized) {
            throw new IllegalStateException("Already initialized");
        }

        if (!mInitialized && mustBeInitialized) {
            throw new IllegalStateException("Not initialized");
        }
    }
}
