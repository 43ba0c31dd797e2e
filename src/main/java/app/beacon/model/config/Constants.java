package app.beacon.model.config;

public class Constants {
    public static int code = 0;
}
