package com.elbedor.lib.log.profilerconstants;

/**
 * The marks of the portal's Java parser; the profiler lists them only on request, and nothing here records them.
 */
public class JavaParserConstants {
}
