/*
 * Holds seven integer settings plus a counter. Every setter except the counter's passes its value
 * through UtilityFunctions.sanitizeInt, and reset clears part of the state.
 */
package com.pritavex.sdk.framework;

/**
 * @exclude
 */

class IntervalSettings {
    private int first = TUException.getDefaultErrorCode();
    private int second = TUException.getDefaultErrorCode();
    private int third = TUException.getDefaultErrorCode();
    private int fourth = TUException.getDefaultErrorCode();
    /**
     * The fifth to seventh values start at the alternative error code, unlike the first four. Only
     * the two-argument constructor keeps these starting values.
     */
    private int fifth = TUException.getAltErrorCode();
    private int sixth = TUException.getAltErrorCode();
    private int seventh = TUException.getAltErrorCode();

    private int counter = 0;

    /**
     * Overwrites the fifth to seventh starting values, so all seven begin at the default error
     * code.
     */
    protected IntervalSettings() {
        fifth = TUException.getDefaultErrorCode();
        sixth = TUException.getDefaultErrorCode();
        seventh = TUException.getDefaultErrorCode();
    }

    /**
     * Sets only the first two values through their sanitising setters, and the rest keep their
     * field defaults.
     */
    protected IntervalSettings( int timeout, int extensionTime ) {
        setFirst( timeout );
        setSecond( extensionTime );
    }

    protected int getFirst() {
        return this.first;
    }

    protected void setFirst( int timeout ) {
        this.first = UtilityFunctions.sanitizeInt( timeout );
    }

    protected int getSecond() {
        return this.second;
    }

    protected void setSecond( int extensionTime ) {
        this.second = UtilityFunctions.sanitizeInt( extensionTime );
    }

    protected int getThird() {
        return this.third;
    }

    protected void setThird( int testTime ) {
        this.third = UtilityFunctions.sanitizeInt( testTime );
    }

    protected int getFourth() {
        return this.fourth;
    }

    public void setFourth( int testTime ) {
        this.fourth = UtilityFunctions.sanitizeInt( testTime );
    }

    public int getFifth() {
        return this.fifth;
    }

    protected void setFifth( int testTime ) {
        this.fifth = UtilityFunctions.sanitizeInt( testTime );
    }

    protected int getSixth() {
        return this.sixth;
    }

    protected void setSixth( int testTime ) {
        this.sixth = UtilityFunctions.sanitizeInt( testTime );
    }

    protected int getSeventh() {
        return this.seventh;
    }

    protected void setSeventh( int testTime ) {
        this.seventh = UtilityFunctions.sanitizeInt( testTime );
    }


    protected int getCounter() {
        return this.counter;
    }

    protected void setCounter( int counter ) {
        // Stored as given, without sanitizeInt.
        this.counter = counter;
    }

    /**
     * Sets the third to fifth values to the alternative error code and restarts the counter.
     * First, second, sixth and seventh are left as they were.
     */
    protected void reset() {
        this.third = TUException.getAltErrorCode();
        this.fourth = TUException.getAltErrorCode();
        this.fifth = TUException.getAltErrorCode();
        this.counter = 0;
    }
}
