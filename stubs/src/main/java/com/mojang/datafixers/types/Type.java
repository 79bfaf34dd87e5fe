// Stand-in for the host game: a data-fixer type; block entity types are built without one.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
