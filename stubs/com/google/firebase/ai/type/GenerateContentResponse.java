// Part of the Firebase AI stand-in (see com.google.firebase.ai.FirebaseAI); no call gives one.
package com.google.firebase.ai.type;

import java.util.List;

public class GenerateContentResponse {
    private final List<Candidate> candidates;

    public GenerateContentResponse(List<Candidate> candidates) {
        this.candidates = candidates;
    }

    public List<Candidate> getCandidates() {
        return candidates;
    }
}
