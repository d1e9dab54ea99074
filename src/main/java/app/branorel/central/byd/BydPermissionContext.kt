/*
 * The context handed to each vehicle device's static getInstance(Context): the application
 * context, wrapped as is.
 */
package app.branorel.central.byd

import android.content.Context
import android.content.ContextWrapper

/** Contexto entregue aos devices BYD ao instanciá-los. */
class BydPermissionContext(base: Context) : ContextWrapper(base)
