/*
 * Produces an object on demand through one argument-free create call.
 */
package com.melnodor.sb.appgen;

interface IGenCreator {
    Object create();
}
