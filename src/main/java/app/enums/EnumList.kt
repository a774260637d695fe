package app.enums

import types.EnumBase

/**
 * Read-only list of constants of a single enum type, also an EnumBase.
 */
interface EnumList<E : Enum<E>> : List<E>, EnumBase{

}
