package platform;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import javax.swing.JPanel;

import util.map.HashIntMap;
import util.map.IntMap;

public class MemoryEditor extends JPanel {
	/**
	 * Base for providers that only answer the per-type questions; hasDataType is true if any one
	 * of them is true.
	 */
	private static abstract class AbstractDataTypeProvider implements
			DataTypeProvider {
		@Override
		public boolean hasDataType(int address) {
			if (isCode(address) || isTileData(address)
					|| isPaletteData(address) || isTilemapData(address)
					|| isSpriteData(address) || isSoundData(address))
				return true;
			return false;
		}
	}

	// Memory model backed by an int array; writes fire an output event when eventID is non-negative
	private static abstract class ArrayMemoryModel implements MemoryEditorModel.MemoryModel {

		private final String name;
		private final int[] array;
		private final int eventID;

		public ArrayMemoryModel(String name, int[] array, int eventID) {
			this.name = name;
			this.array = array;
			this.eventID = eventID;
		}

		@Override
		public int readByte(int address) {
			// Addresses are array indices; out-of-range values throw
			// ArrayIndexOutOfBoundsException.
			return array[address];
		}

		@Override
		public void writeByte(int address, int value) {
			// The array is written before the event fires, so listeners read the new value.
			array[address] = value;
			// A negative eventID gives a silent model that updates the array without notifying
			// listeners.
			if (eventID >= 0)
				fireOutputAvailable(eventID, address);
		}

		@Override
		public int length() {
			return array.length;
		}

		@Override
		public String getName() {
			return name;
		}

	}

	private interface BackgroundColorProvider {
		Color getBackground(int address);
	}

	private interface PopupMenuProvider {
		void showPopupMenu(int selectionStart, int selectionEnd,
				Component component, Point p);
	}

	final MemoryEditorModel model;

	private final IntMap romAnnotations = new HashIntMap();
	private final IntMap ramAnnotations = new HashIntMap();
	private final IntMap vramAnnotations = new HashIntMap();
	private final IntMap sramAnnotations = new HashIntMap();

	private MemoryEditorModel.MemoryModel[] additionalMemoryModels;
	private IntMap[] additionalMemoryAnnotations = new IntMap[0];

	private HexEditorPanel addSramHexEditorPanel() {
		// Event ID 3 is fired with the written address on every SRAM edit.
		return addHexEditorPanel(new ArrayMemoryModel("SRAM", model.getSRAM(),
				3) {
			@Override
			public boolean hasLabel(int address) {
				return model.hasSRAMlabel(address);
			}

			@Override
			public List<String> getLabels(int address) {
				if (model.hasSRAMlabel(address))
					return model.getSRAMlabels(address);
				// A null result means no labels and matches hasLabel returning false.
				return null;
			}

			@Override
			public String getSource(int address) {
				return model.sourceToString(model.getSRAMsource(address));
			}

			@Override
			public boolean isInitialized(int address) {
				return model.isSramInitialized(address);
			}
			
			public String addressToString(int address) {
				return model.sramAddressToString(address);
			}

		}, new AbstractDataTypeProvider() {
			@Override
			public boolean isCode(int address) {
				return false;
			}

			@Override
			public boolean isTileData(int address) {
				return model.isTileDataInSRAM(address);
			}

			@Override
			public boolean isPaletteData(int address) {
				return model.isPaletteDataInSRAM(address);
			}

			@Override
			public boolean isTilemapData(int address) {
				return model.isTilemapDataInSRAM(address);
			}

			@Override
			public boolean isSpriteData(int address) {
				return model.isSpriteDataInSRAM(address);
			}

			@Override
			public boolean isSoundData(int address) {
				return model.isSoundDataInSRAM(address);
			}
		}, new BackgroundColorProvider() {
			@Override
			public Color getBackground(int address) {
				return model.getBackgroundSRAM(address);
			}
		}, sramAnnotations, new PopupMenuProvider() {
			@Override
			public void showPopupMenu(int selectionStart, int selectionEnd,
					Component component, Point p) {
				model.showPopupMenuSRAM(selectionStart, selectionEnd, component,
						p);
			}
		});
	}

	private HexEditorPanel addCpuHexEditorPanel() {

		return addHexEditorPanel(new MemoryEditorModel.MemoryModel() {
			@Override
			public String getName() {
				return "CPU";
			}

			@Override
			public int length() {
				return model.getMemoryLength();
			}

			@Override
			public int readByte(int address) {
				return model.getByte(address);
			}

			@Override
			public void writeByte(int address, int value) {
				model.setByte(address, value);
				// Unlike the other models, this event carries the written value rather than the
				// address.
				fireOutputAvailable(5, value);
			}

			@Override
			public boolean hasLabel(int address) {
				// An address in an additional memory reports a label only when it has a memory
				// name; it never falls through to the ROM/RAM/SRAM/VRAM label tables.
				if (model.getAdditionalMemoryLocationAt(address) != null) {
					if (MemoryEditor.this.model.getMemoryName(address) != null) {
						return true;
					}
					return false;
				} else if (model.isROMaddress(address))
					return model.hasLabel(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.hasRAMlabel(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.hasSRAMlabel(model.mapAddress(address));
				else if (model.isVRAMaddress(address))
					return model.hasVRAMlabel(model.mapAddress(address));
				else if (MemoryEditor.this.model.getMemoryName(address) != null) {
					return true;
				}
				return false;
			}

			@Override
			public List<String> getLabels(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					final String memoryName = MemoryEditor.this.model
							.getMemoryName(address);
					return memoryName != null ? Arrays.asList(memoryName) : null;
				} else if (model.isROMaddress(address))
					return model.getLabels(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.getRAMlabels(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.getSRAMlabels(model.mapAddress(address));
				else if (model.isVRAMaddress(address))
					return model.getVRAMlabels(model.mapAddress(address));
				else {
					final String memoryName = MemoryEditor.this.model
							.getMemoryName(address);
					return memoryName != null ? Arrays.asList(memoryName) : null;
				}
			}

			@Override
			public String getSource(int address) {
				// Additional memory and ROM addresses have no source trace; only RAM, SRAM and
				// VRAM do.
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return null;
				} else if (model.isRAMaddress(address))
					return model.traceToString(model.getRAMsource(model
							.mapAddress(address)));
				else if (model.isSRAMaddress(address))
					return model.traceToString(model.getSRAMsource(model
							.mapAddress(address)));
				else if (model.isVRAMaddress(address))
					return model.traceToString(model.getVRAMsource(model
							.mapAddress(address)));
				return null;
			}

			@Override
			public boolean isInitialized(int address) {
				return model.isCpuMemoryInitialized(address);
			}

			@Override
			public String addressToString(int address) {
				return model.cpuAddressToString(address);
			}
		}, new AbstractDataTypeProvider() {
			@Override
			public boolean isCode(int address) {
				// The region test order (additional memory, then ROM, RAM, SRAM, VRAM) is repeated
				// in every provider here; keep it the same so that an address is classified the
				// same way for labels, data types, colours, annotations and popups.
				if (model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isCode(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isRAMcode(model.mapAddress(address));
				// VRAM addresses never report a data type in this view, even though labels,
				// sources and colours are looked up for VRAM.
				return false;
			}

			@Override
			public boolean isTileData(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isTileData(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isTileDataInRAM(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.isTileDataInSRAM(model.mapAddress(address));
				return false;
			}

			@Override
			public boolean isPaletteData(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isPaletteData(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isPaletteDataInRAM(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.isPaletteDataInSRAM(model.mapAddress(address));
				return false;
			}

			@Override
			public boolean isTilemapData(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isTilemapData(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isTilemapDataInRAM(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.isTilemapDataInSRAM(model.mapAddress(address));
				return false;
			}

			@Override
			public boolean isSpriteData(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isSpriteData(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isSpriteDataInRAM(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.isSpriteDataInSRAM(model.mapAddress(address));
				return false;
			}

			@Override
			public boolean isSoundData(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isSoundData(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isSoundDataInRAM(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.isSoundDataInSRAM(model.mapAddress(address));
				return false;
			}
		}, new BackgroundColorProvider() {
			@Override
			public Color getBackground(int address) {
				String memoryName = model
						.getAdditionalMemoryLocationAt(address);
				if (memoryName != null) {
					return model.getBackgroundAdditionalMemoryModel(memoryName,
							model.mapAddress(address));
				}
				if (model.isROMaddress(address))
					return model.getBackgroundROM(model.mapAddress(address));
				if (model.isRAMaddress(address))
					return model.getBackgroundRAM(model.mapAddress(address));
				if (model.isSRAMaddress(address))
					return model.getBackgroundSRAM(model.mapAddress(address));
				if (model.isVRAMaddress(address))
					return model.getBackgroundVRAM(model.mapAddress(address));
				return null;
			}
		},

		// Read-only view that routes annotation lookups to the map of the addressed memory
		new IntMap() {
			@Override
			public int get(int address) {
				// Additional memory is checked first, so an address that lies in an additional
				// memory is resolved there even if it also satisfies the ROM, RAM, SRAM or VRAM
				// tests below.
				int i = indexOfAdditionalMemory(MemoryEditor.this.model
						.getAdditionalMemoryLocationAt(address));
				// The index is bounds-checked because indexOfAdditionalMemory can return a
				// negative value, and additionalMemoryAnnotations starts as an empty array.
				if (i >= 0 && i < additionalMemoryAnnotations.length) {
					return additionalMemoryAnnotations[i].get(model
							.mapAddress(address));
				} else if (model.isROMaddress(address))
					return romAnnotations.get(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return ramAnnotations.get(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return sramAnnotations.get(model.mapAddress(address));
				else if (model.isVRAMaddress(address))
					return vramAnnotations.get(model.mapAddress(address));
				// Integer.MIN_VALUE is the "no annotation" result for an address outside every
				// known memory region, including an additional memory whose index is out of range
				// of the annotation arrays.
				return Integer.MIN_VALUE;
			}

			@Override
			public int remove(int address) {
				throw new UnsupportedOperationException();
			}

			@Override
			public int put(int address, int annotation) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void clear() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isEmpty() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean containsKey(int address) {
				throw new UnsupportedOperationException();
			}

			@Override
			public int size() {
				throw new UnsupportedOperationException();
			}

			@Override
			public BitSet keyBitSet() {
				throw new UnsupportedOperationException();
			}

			@Override
			public Set<Entry> entrySet() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean containsValue(int annotation) {
				throw new UnsupportedOperationException();
			}
		}, new PopupMenuProvider() {
			@Override
			public void showPopupMenu(final int selectionStart,
					final int selectionEnd, Component component, Point p) {
				// The region is chosen from selectionStart alone; selectionEnd is mapped with that
				// same region's mapping even if it lies in another region.
				String memoryName = model.getAdditionalMemoryLocationAt(selectionStart);
				if(memoryName != null)
				{
					// Both ends are mapped to region-local offsets before the popup, unlike the
					// Palettes and additional panels, which pass panel offsets directly.
					model.showPopupMenuAdditionalMemoryModel(memoryName, model.mapAddress(selectionStart), model.mapAddress(selectionEnd), component, p);
				}
				else
				{
					if (model.isROMaddress(selectionStart)) {
						model.showPopupMenuROM(model.mapAddress(selectionStart),
								model.mapAddress(selectionEnd), component, p);
					} else if (model.isRAMaddress(selectionStart)) {
						model.showPopupMenuRAM(model.mapAddress(selectionStart),
								model.mapAddress(selectionEnd), component, p);
					} else if (model.isSRAMaddress(selectionStart)) {
						model.showPopupMenuSRAM(
								model.mapAddress(selectionStart),
								model.mapAddress(selectionEnd), component, p);
					} else if (model.isVRAMaddress(selectionStart)) {
						model.showPopupMenuVRAM(
								model.mapAddress(selectionStart),
								model.mapAddress(selectionEnd), component, p);
					}
				}
			}
		});
	}

	private HexEditorPanel addPalHexEditorPanel() {

		final MemoryEditorModel.MemoryModel palModel = new MemoryEditorModel.MemoryModel() {
			@Override
			public String getName() {
				return "Palettes";
			}

			@Override
			public int length() {
				return model.getNumberOfPaletteBytes();
			}

			@Override
			public int readByte(int address) {
				return model.getPaletteByte(address);
			}

			@Override
			public void writeByte(int address, int value) {
				model.setPaletteByte(address, value);
				// Event ID 4 is fired with the palette byte address on every palette edit.
				fireOutputAvailable(4, address);
			}

			@Override
			public boolean hasLabel(int address) {
				// A palette byte is labelled exactly when it has a palette name, so hasLabel and
				// getLabels always agree.
				if (getLabels(address) != null)
					return true;
				return false;
			}

			@Override
			public List<String> getLabels(int address) {
				String paletteName = model.getPaletteName(address);
				return paletteName != null ? Arrays.asList(paletteName) : null;
			}

			@Override
			public String getSource(int address) {
				return model.traceToString(model.getColorSource(address));
			}

			@Override
			public boolean isInitialized(int address) {
				return model.isPaletteInitialized(address);
			}
			
			public String addressToString(int address) {
				return model.palAddressToString(address);
			}
		};

		final PopupMenuProvider popupMenuProvider = new PopupMenuProvider() {
			@Override
			public void showPopupMenu(final int selectionStart,
					final int selectionEnd, Component component, Point p) {
				// "Palettes" must match the name used for the background lookup below, because the
				// model resolves both by this string.
				model.showPopupMenuAdditionalMemoryModel("Palettes", selectionStart, selectionEnd, component, p);
			}
		};

		// The Palettes panel is given no data type provider and no annotation map.
		return addHexEditorPanel(palModel, null, new BackgroundColorProvider() {

			@Override
			public Color getBackground(int address) {
				return model.getBackgroundAdditionalMemoryModel("Palettes",
						address);
			}
		}, null, popupMenuProvider);
	}

	/**
	 * memoryModelID indexes both additionalMemoryModels and additionalMemoryAnnotations, so both
	 * arrays must have an entry for it.
	 */
	private HexEditorPanel addAdditionalHexEditorPanel(final int memoryModelID) {

		final MemoryEditorModel.MemoryModel additionalMemoryModel = additionalMemoryModels[memoryModelID];
		final PopupMenuProvider popupMenuProvider = new PopupMenuProvider() {
			@Override
			public void showPopupMenu(final int selectionStart,
					final int selectionEnd, Component component, Point p) {
				// The popup and background lookups resolve the memory by the model's name, so the
				// name must be unique among additional memories.
				model.showPopupMenuAdditionalMemoryModel(additionalMemoryModel.getName(), selectionStart, selectionEnd, component, p);
			}
		};
		final BackgroundColorProvider backgroundProvider = new BackgroundColorProvider() {
			@Override
			public Color getBackground(int address) {
				return model.getBackgroundAdditionalMemoryModel(
						additionalMemoryModel.getName(), address);
			}
		};

		// Like the Palettes panel, this panel is given no data type provider.
		return addHexEditorPanel(additionalMemoryModels[memoryModelID], null,
				backgroundProvider, additionalMemoryAnnotations[memoryModelID],
				popupMenuProvider);
	}

}
