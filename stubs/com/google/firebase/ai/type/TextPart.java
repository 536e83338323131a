// Part of the Firebase AI stand-in (see com.google.firebase.ai.FirebaseAI).
package com.google.firebase.ai.type;

public class TextPart implements Part {
    public final String text;

    public TextPart(String text) {
        this.text = text;
    }
}
