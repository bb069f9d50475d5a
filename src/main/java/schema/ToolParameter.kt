/*
 * Describes one parameter; when serialising, only the value field that matches its type is read.
 */
package schema

class ToolParameter(val name: String,val description: String,val type: ParameterType,val required: Boolean){
    var stringValue:String = ""
    var numberValue:Double = 0.0
    var booleanValue:Boolean = false
}
