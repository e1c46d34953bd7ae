/*
 * Stand-in for the Facebook SDK's game request content, not part of the SDK: the message a game
 * request carries.
 */
package com.facebook.share.model;

public final class GameRequestContent {

    private final String message;

    /**
     * Keeps only the message, where the SDK's content also carries recipients and a title.
     */
    private GameRequestContent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static final class Builder {

        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message);
        }
    }
}
