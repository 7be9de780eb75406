/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dormelio.vclass.client;

class VClass$39
{
}
