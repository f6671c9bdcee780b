/*
 * Runs the validator report from the command line, closing the report file even if processing
 * throws.
 */
package com.teltavel.sdk.support;

import java.io.IOException;

public class SDKValidator {

    public static void main(String[] args) throws IOException {
        Validator v = new Validator();
        try {
            v.process();
        } finally {
            v.close();
        }
    }
}
