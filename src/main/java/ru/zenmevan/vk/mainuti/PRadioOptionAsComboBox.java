/*
 * Unnamed radio option with default 0; its null name keeps it out of the options list and out of
 * storage.
 */
package ru.zenmevan.vk.mainuti;

public class PRadioOptionAsComboBox extends PRadioOption
{
    protected PRadioOptionAsComboBox()
    { super(null, 0); }

}
