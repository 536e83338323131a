// Part of the Firebase AI stand-in (see com.google.firebase.ai.FirebaseAI); no answer holds one.
package com.google.firebase.ai.type;

public class Candidate {
    private final Content content;

    public Candidate(Content content) {
        this.content = content;
    }

    public Content getContent() {
        return content;
    }
}
