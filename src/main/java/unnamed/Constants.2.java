package unnamed;

public abstract class Constants {
    public static final SharedDefaults DEFAULT = new SharedDefaults();
}
