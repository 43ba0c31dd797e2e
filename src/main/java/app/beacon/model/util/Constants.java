package app.beacon.model.util;

public class Constants {
    public static int logLevel = 0;
}
