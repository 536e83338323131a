// Part of the Firebase AI stand-in (see com.google.firebase.ai.FirebaseAI).
package com.google.firebase.ai.type;

import java.util.List;

/**
 * Keeps only response modalities, while Firebase AI's config also sets temperature and output
 * limits.
 */
public class GenerationConfig {
    public final List<ResponseModality> responseModalities;

    private GenerationConfig(List<ResponseModality> responseModalities) {
        this.responseModalities = responseModalities;
    }

    public static class Builder {
        private List<ResponseModality> responseModalities;

        public Builder setResponseModalities(List<ResponseModality> responseModalities) {
            this.responseModalities = responseModalities;
            return this;
        }

        public GenerationConfig build() {
            return new GenerationConfig(responseModalities);
        }
    }
}
