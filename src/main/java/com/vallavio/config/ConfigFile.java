package com.vallavio.config;

public class ConfigFile {

    /**
     * isConfigFile compares against these names ignoring case, so adding a name here makes
     * matching files count as config files.
     */
    public static final String[] CONFIG_FILES = new String[] {
            ".nCryptedBox",
            "policy.ncc",
            ".vallaVio",
            "- vallaVio Readme -.htm",
            ".offline"};

    /**
     * Return true if file's name is name of nCryptedBox file
     * @param fileName name of file
     */
    public static boolean isNCrypedBox(String fileName) {
        // Either box name matches, ignoring case. A null name gives false because the call is made
        // on the literal.
        return ".nCryptedBox".equalsIgnoreCase(fileName) || ".vallaVio".equalsIgnoreCase(fileName);
    }

    /**
     * Return true if file should be treated as config file
     * @param fileName name of file
     */
    public static boolean isConfigFile(String fileName) {
        boolean isNCC = false; 
        for (String configName : CONFIG_FILES) {
            if (configName.equalsIgnoreCase(fileName)) {
                isNCC = true;
                break;
            }
        }
        
        return isNCC;
    }
}
