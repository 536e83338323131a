/*
 * Builds a content generator from collected settings and forwards generation requests to it.
 * Builder fields start with defaults and are changed through setters; build then calls
 * chooseModelProvider once, which reads the inference mode and returns a cloud model, an on-device
 * model, or a FallbackModel pairing both. The cloud path composes a client header, wraps App Check
 * settings in an APIController and hands every stored setting to CloudModel. The resulting
 * ModelController keeps that generator, and generateContent flattens its arguments into one list
 * before delegating. Setters called after build do not affect a controller that already exists.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.util.Log;

import com.google.firebase.ai.common.APIController;
import com.google.firebase.ai.common.AppCheckHeaderProvider;
import com.google.firebase.ai.type.Content;
import com.google.firebase.ai.type.GenerationConfig;
import com.google.firebase.ai.type.GenerativeBackend;
import com.google.firebase.ai.type.InvalidStateException;
import com.google.firebase.ai.type.RequestOptions;
import com.google.firebase.ai.type.ResponseModality;
import com.google.firebase.ai.type.ToolConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.KotlinVersion;

public final class ModelController {
    public static final Companion Companion = new Companion(null);
    /**
     * Set to the class's simple name in the static block; it serves as the log tag and is passed
     * into AppCheckHeaderProvider by createModel.
     */
    public static final String TAG;
    public final ContentGenerator controller;
    /**
     * build passes the builder's tools list into this field.
     */
    public final List contents;
    public final RequestOptions requestOptions;

    public static final class Builder {
        public final String apiKey;
        public TokenSource appCheckTokenProvider;
        public final GenerativeBackend backend;
        public AppCheckSource appCheckProvider;
        public GenerationConfig generationConfig;
        public final AppInstance firebaseApp;
        public String apiClientHeader;
        public InferenceSettings inferenceMode;
        public List tools;
        public RequestOptions requestOptions;
        public ToolConfig toolConfig;
        public List safetySettings;
        public final boolean limitedUseAppCheck;
        public Content systemInstruction;
        public final String modelName;

        /**
         * Fills in defaults: an empty mutable tools list, RequestOptions(0L, 0, 3, null), a client
         * header built from the running Kotlin version, and InferenceSettings.DEFAULT. The
         * generation config, safety settings, tool config, system instruction and App Check
         * providers stay null until their setters run.
         */
        public Builder(String apiKey, String modelName, AppInstance firebaseApp, boolean limitedUseAppCheck, GenerativeBackend backend) {
            this.apiKey = apiKey;
            this.modelName = modelName;
            this.firebaseApp = firebaseApp;
            this.limitedUseAppCheck = limitedUseAppCheck;
            this.backend = backend;
            this.tools = new ArrayList();
            this.requestOptions = new RequestOptions(0L, 0, 3, null);
            this.apiClientHeader = "gl-kotlin/" + KotlinVersion.CURRENT.toString() + "-ai fire/18.0.0";
            this.inferenceMode = InferenceSettings.DEFAULT;
        }

        /**
         * Bit 1 of mask forces hybrid to false whatever was passed. Every call here passes mask 1,
         * so all calls through this helper build the non-hybrid cloud model.
         */
        public static ContentGenerator createModelDefault$default(Builder builder, boolean hybrid, int mask, Object unused) {
            if ((mask & 1) != 0) {
                hybrid = false;
            }
            return builder.createModel(hybrid);
        }

        /**
         * The generator is chosen and created at this moment, so each build call creates fresh
         * generators from the current settings.
         */
        public final ModelController build() {
            List list = this.tools;
            ContentGenerator chosenController = chooseModelProvider();
            RequestOptions requestOptions = this.requestOptions;
            return new ModelController(chosenController, requestOptions, list, null);
        }

        /**
         * The header grows step by step. A base header "H" with custom header "C" and hybrid true
         * becomes "H C hybrid"; a null or empty custom header adds nothing. The cloud model
         * receives the builder's current fields, including nulls for anything never set.
         */
        public final ContentGenerator createModel(boolean hybrid) {
            String header = this.apiClientHeader;
            CharSequence customHeader = this.requestOptions.getCustomApiClientHeader$com_google_firebase_ai_logic_firebase_ai();
            if (customHeader != null && customHeader.length() != 0) {
                header = header + " " + this.requestOptions.getCustomApiClientHeader$com_google_firebase_ai_logic_firebase_ai();
            }
            String clientHeader = hybrid ? header + " hybrid" : header;
            APIController apiController = new APIController(this.modelName, this.apiKey, this.requestOptions, clientHeader, this.firebaseApp, new AppCheckHeaderProvider(Objects.requireNonNull(ModelController.getTag()), this.limitedUseAppCheck, this.appCheckProvider, this.appCheckTokenProvider), null, 64, null);
            return new CloudModel(this.apiKey, this.generationConfig, this.safetySettings, this.tools, this.toolConfig, this.systemInstruction, this.backend, apiController);
        }

        /**
         * The config argument is ignored; a new OnDeviceModel is created on every call.
         */
        public final ContentGenerator createOnDeviceModel(OnDeviceConfig config) {
            return new OnDeviceModel();
        }

        /**
         * There are four supported modes. ONLY_IN_CLOUD gives a non-hybrid cloud model and
         * ONLY_ON_DEVICE gives the on-device model. PREFER_ON_DEVICE gives a fallback pair with
         * on-device first, unless a non-text modality is requested. PREFER_IN_CLOUD gives a
         * fallback pair with cloud first and a connectivity check. Any other mode throws
         * InvalidStateException.
         */
        public final ContentGenerator chooseModelProvider() {
            InferenceType mode = this.inferenceMode.getMode();
            if (KotlinChecks.areEqual(mode, InferenceType.ONLY_IN_CLOUD)) {
                return createModelDefault$default(this, false, 1, null);
            }
            if (KotlinChecks.areEqual(mode, InferenceType.ONLY_ON_DEVICE)) {
                return createOnDeviceModel(this.inferenceMode.getOnDeviceConfig());
            }
            if (KotlinChecks.areEqual(mode, InferenceType.PREFER_ON_DEVICE)) {
                GenerationConfig generationConfig = this.generationConfig;
                if (generationConfig != null) {
                    List<ResponseModality> list = generationConfig.getResponseModalities$com_google_firebase_ai_logic_firebase_ai();
                    if (list != null) {
                        Iterable iterable = (Iterable) list;
                        // A null config, null modalities or an empty list skip the scan and reach
                        // the fallback pair. A list such as [TEXT, IMAGE] stops at IMAGE and
                        // returns the plain cloud model.
                        if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                            Iterator it = iterable.iterator();
                            while (it.hasNext()) {
                                if (!KotlinChecks.areEqual((ResponseModality) it.next(), ResponseModality.TEXT)) {
                                    Log.w(ModelController.TAG, "On Device model doesn't support non-text response modalities, falling back to cloud");
                                    return createModelDefault$default(this, false, 1, null);
                                }
                            }
                        }
                    }
                }
                Object companion = FallbackModel.Companion;
                // On-device is passed first and the hybrid-tagged cloud model second; unlike the
                // PREFER_IN_CLOUD branch, no online-check function is supplied here.
                return new FallbackModel(createOnDeviceModel(this.inferenceMode.getOnDeviceConfig()), createModel(true), null, true, 4, null);
            }
            if (!KotlinChecks.areEqual(mode, InferenceType.PREFER_IN_CLOUD)) {
                throw new InvalidStateException("Invalid inference mode", null, 2, null);
            }
            Object companion = FallbackModel.Companion;
            ContentGenerator cloudModel = createModel(true);
            ContentGenerator onDeviceModel = createOnDeviceModel(this.inferenceMode.getOnDeviceConfig());
            // The connectivity system service is cast to ConnectivityManager, and FallbackModel
            // receives a zero-argument function that reports ConnectivityChecker.isDeviceOnline().
            Object systemService = this.firebaseApp.getApplicationContext().getSystemService("connectivity");
            ConnectivityChecker connectivityChecker = new ConnectivityChecker((ConnectivityManager) systemService);
            return new FallbackModel(cloudModel, onDeviceModel, new OnlineCheckFunction(connectivityChecker), false);
        }

        public final void setAppCheckProvider(AppCheckSource appCheckProvider) {
            this.appCheckProvider = appCheckProvider;
        }

        public final void setGenerationConfig(GenerationConfig generationConfig) {
            this.generationConfig = generationConfig;
        }

        public final void setAppCheckTokenProvider(TokenSource appCheckTokenProvider) {
            this.appCheckTokenProvider = appCheckTokenProvider;
        }

        /**
         * The mode is read only when build calls chooseModelProvider.
         */
        public final void setInferenceMode(InferenceSettings mode) {
            this.inferenceMode = mode;
        }

        // accepted for API compatibility; the value is not stored
        public final void setModelOptions(ModelOptions options) {
        }

        /**
         * This replaces the default options; createModel also reads the custom client header from
         * it.
         */
        public final void setRequestOptions(RequestOptions requestOptions) {
            this.requestOptions = requestOptions;
        }

        public final void setSafetySettings(List list) {
            this.safetySettings = list;
        }

        public final void setSystemInstruction(Content content) {
            this.systemInstruction = content;
        }

        public final void setToolConfig(ToolConfig toolConfig) {
            this.toolConfig = toolConfig;
        }

        /**
         * The same list reference reaches both CloudModel and the built ModelController.
         */
        public final void setTools(List list) {
            this.tools = list;
        }
    }

    static {
        TAG = ModelController.class.getSimpleName();
    }

    public ModelController(ContentGenerator controller, RequestOptions requestOptions, List contents, ConstructorMarker marker) {
        this.controller = controller;
        this.requestOptions = requestOptions;
        this.contents = contents;
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * The first content comes before the array's items, in order. For example, a with [b, c]
     * yields the list [a, b, c].
     */
    public final Object generateContent(Content content, Content[] contentArray, SuspendContinuation continuation) {
        SpreadList spread = new SpreadList(2);
        spread.add(content);
        spread.addSpread(contentArray);
        return generate(ListUtils.listOf(spread.toArray(new Content[spread.size()])), continuation);
    }

    /**
     * Whatever the chosen generator returns for the continuation is passed back unchanged.
     */
    public final Object generate(List list, SuspendContinuation continuation) {
        return this.controller.generate(list, continuation);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultsMarker marker) {
            this();
        }
    }
}
