// Part of the Firebase AI stand-in (see com.google.firebase.ai.FirebaseAI).
package com.google.firebase.ai.type;

public enum ResponseModality {
    TEXT, IMAGE
}
