/*
 * SMS light phaser that reads its trigger from a ButtonInputProvider. For the TH state it asks the
 * VDP whether this port's TH line is low at the read time. Both go into an active-low port byte,
 * and frame ends are passed on to the pointer provider.
 */
package components.input;

import components.video.SMS2VDP;

public class SMSLightPhaser extends AbstractSMSInputDevice {

	/**
	 * One trigger code per port, chosen with port & 1.
	 */
	private static final int[][] BUTTON_IDENTIFIERS = {
		{12},
		{18}
	};

	private final int[] buttonIdentifiers;
	/**
	 * Only 0 selects TH0 in readData; any other value selects TH1.
	 */
	private final int port;
	private SMS2VDP vdp;
	private final ButtonInputProvider buttonInputProvider;
	private final PointerInputProvider pointerInputProvider;

//***** Constructor *****//

	public SMSLightPhaser(final int port, final ButtonInputProvider buttonInputProvider, final PointerInputProvider pointerInputProvider) {
		super(BUTTON_IDENTIFIERS[port & 1].length);
		if (buttonInputProvider == null)
			throw new IllegalArgumentException("buttonInputProvider must not be null");
		if (pointerInputProvider == null)
			throw new IllegalArgumentException("pointerInputProvider must not be null");
		this.port = port;
		this.buttonInputProvider = buttonInputProvider;
		this.pointerInputProvider = pointerInputProvider;
		this.buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
	}

//***** Public methods *****//

	public PointerInputProvider getPointerInputProvider() {
		return this.pointerInputProvider;
	}

	/**
	 * Must be called before readData, which dereferences the VDP unchecked.
	 */
	public void setVDP(SMS2VDP vdp) {
		this.vdp = vdp;
	}

//***** FrameInputDevice methods *****//

	@Override
	public void frameFinished() {
		this.pointerInputProvider.frameFinished();
	}

//***** SMSInputDevice methods *****//

	@Override
	public int readData(final int ticks) {
		// All lines start high; only bits 6 (TH) and 4 (trigger) are cleared.
		int data = 0xff;
		// Needs setVDP before the first read. Each port has its own TH line.
		if (this.port == 0 ? this.vdp.isTH0low(ticks) : this.vdp.isTH1low(ticks)) {
			data &= ~0x40;
		}
		// For example, TH low and trigger held give 0xff & ~0x40 & ~0x10 = 0xaf.
		if (this.isButtonDown(0)) {
			data &= ~0x10;
		}
		return data;
	}

//***** AbstractSMSInputDevice methods *****//

	@Override
	protected boolean isButtonPressed(final int button) {
		// Only index 0 exists, the trigger.
		return this.buttonInputProvider.isButtonDown(this.buttonIdentifiers[button]);
	}
}
