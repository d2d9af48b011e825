// Stand-in for the Parse push SDK (a service that commands other machines; not rebuilt here): the error type of its callbacks, never raised here.
package com.parse;

public class ParseException extends Exception {
}
