package com.tellerix.android.pattern.statemachine;

import android.os.Parcelable;

/**
 * Interface for an entity which behaves like a simple state machine.
 * 
 * @param <I> info needed to initialize this state machine.
 * @param <P> transition info for going from one state to another.
 * @param <S> the states of this state machine
 */
public interface SimpleStateMachine<I,P,S> {
    
    /**
     * Destroys this state machine. This operation should return the state machine to a clean state ready
     * for initialization.
     */
    void flush();
    
    /**
     * Initializes this state machine. This will move the state machine from the initial non-state to the
     * "first" state.
     * 
     * @param initializationInfo the information necessary to initialize this state machine.
     * @return the state in which this state machine is initialized.
     */
    S initialState(I initializationInfo);
    
    /**
     * @return true if this state machine is initialized otherwise false.
     */
    boolean isInitialized();
    
    /**
     * Moves the state machine to its next state using a transition. Depending on the implementation of the
     * transition, the transitionInfo can contain information indicating the direction for moving through the
     * state space (such as for example back, forward or fast forward). If a correct new state is reached
     * then the state machine's internal state will be modified accordingly.
     * 
     * @param transitionInfo the information which helps decide the transition
     * @return the new state in which the state machine is in.
     */
    S transite(P transitionInfo);
    
    /**
     * @return the state in which the state machine is currently in.
     */
    S getCurrentState();
    
    /**
     * Get an instance of {@link Parcelable} which holds enough information to restore the entire state of
     * this state machine.
     * 
     * @return an instance of parcelable
     */
    Parcelable getMarshalledState();
    
    /**
     * @return true if the current state is known to be the final state otherwise false.
     */
    boolean isInFinalState();
    
    /**
     * @return true if the current state is known to be the initial state otherwise false.
     */
    boolean isInInitialState();

}
