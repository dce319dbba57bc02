package com.branefen.blogspot.zenith.utils;

/**
 * Stand-in for Zenith's Result: OK with a value or ERR with a reason.
 */
public class Result<T, E> {

    public enum State {
        OK, ERR
    }

    private final State state;
    private final Object value;

    private Result(State state, Object value) {
        this.state = state;
        this.value = value;
    }

    public static <T, E> Result<T, E> ok(T value) {
        return new Result<>(State.OK, value);
    }

    public static <T, E> Result<T, E> err(E reason) {
        return new Result<>(State.ERR, reason);
    }

    public State getState() {
        return state;
    }

    /** The value for OK, the reason for ERR. */
    @SuppressWarnings("unchecked")
    public <R> R unwrap() throws UndefinedResultException {
        if (value == null)
            throw new UndefinedResultException();
        return (R) value;
    }

    public static class UndefinedResultException extends Exception {
    }
}
