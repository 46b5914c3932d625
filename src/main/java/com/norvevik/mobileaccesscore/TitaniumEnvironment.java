/*
 * Maps each one-character code to an environment name such as prod or dev. env and envFromAdvChar
 * return the same name for every listed code, and an empty string for any other character. The
 * first uses a fixed switch; the second builds a lookup map from values() on each call.
 */
package com.norvevik.mobileaccesscore;

import java.util.HashMap;

enum TitaniumEnvironment {
    PROD('p', "prod"),
    PRODEU1('e', "prodeu1"),
    DEV('d', "dev"),
    SANDBOX('s', "sandbox"),
    QA('q', "qa"),
    TEST('t', "test"),
    STAGE('g', "stage");

    private char advertisementChar;
    private String environment;

    TitaniumEnvironment(char ch, String env) {
        advertisementChar = ch;
        environment = env;
    }

    /**
     * Unlike envFromAdvChar, these cases must be updated by hand when a constant is added.
     */
    static String env(char advChar) {
        switch (advChar) {
            case 'p': return PROD.env();
            case 'e': return PRODEU1.env();
            case 'd': return DEV.env();
            case 's': return SANDBOX.env();
            case 'q': return QA.env();
            case 't': return TEST.env();
            case 'g': return STAGE.env();
            default: return "";
        }
    }

    /**
     * Builds the map twice per call; if two constants shared a code, the later one would win.
     */
    static String envFromAdvChar(char ch) {
        return enumToMap().containsKey(ch) ? enumToMap().get(ch).env() : "";
    }

    private static HashMap<Character, TitaniumEnvironment> enumToMap() {
        HashMap<Character, TitaniumEnvironment> envMap = new HashMap<>();
        for (TitaniumEnvironment env : TitaniumEnvironment.values()) {
            envMap.put(env.advChar(), env);
        }
        return envMap;
    }

    char advChar() {
        return advertisementChar;
    }

    String env() {
        return environment;
    }
}
