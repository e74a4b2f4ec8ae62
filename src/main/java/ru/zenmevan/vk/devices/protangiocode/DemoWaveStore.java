/*
 * Typed container for the recorded frames that ProtACDemo plays back.
 */
package ru.zenmevan.vk.devices.protangiocode;

import ru.zenmevan.vk.mainuti.PSContainer;

public class DemoWaveStore extends PSContainer<DemoWaveDescriptor> {
}
