/*
 * Callback that receives a possibly null map from string keys to code history lists.
 */
package com.beltalia.emismobile.templates.problem

import com.beltalia.emismobile.entities.templates.CodeHistoryValue

interface CodeHistoryListener {

    fun setCodeHistory(codeHistory: HashMap<String, ArrayList<CodeHistoryValue>>?)

}
