package com.raldatro.store;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
	
	//keep track of response and message
	int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        // Only code 0 counts as success in isSuccess; every other value, including negatives, is a
        // failure.
        mResponse = response;
        // A null or whitespace-only message is replaced by the description of the code alone; any
        // other message is kept and followed by " (response: ", the description, and ")".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    
    /**
     * Returns the response code
     *
     * @return The response code for the in-app billing request
     */
    public int getResponse() { return mResponse; }
    
    /**
     * Returns the message from the response
     *
     * @return The message contains contextual information about the response
     */
    public String getMessage() { return mMessage; }
    
    /**
     * Checks if the result is a success or failure based on the response code
     *
     * @return True if the result is a success
     */
    public boolean isSuccess() { return mResponse == 0; }
    
    /**
     * Checks if the result is a success or failure based on the response code
     *
     * @return True if the result is failure
     */
    public boolean isFailure() { return !isSuccess(); }
    
    @Override
    public String toString() {
        // Prints the composed message, so the code's description is always included.
        return "IabResult: " + getMessage();
    }
}
