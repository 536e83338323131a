// Part of the Firebase AI stand-in (see com.google.firebase.ai.FirebaseAI).
package com.google.firebase.ai.type;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no role here, while Firebase AI's Content defaults to the role user.
 */
public class Content {
    private final List<Part> parts;

    private Content(List<Part> parts) {
        this.parts = parts;
    }

    public List<Part> getParts() {
        return parts;
    }

    public static class Builder {
        private final List<Part> parts = new ArrayList<>();

        public Builder addText(String text) {
            parts.add(new TextPart(text));
            return this;
        }

        public Content build() {
            return new Content(parts);
        }
    }
}
