/*
 * Stand-in for a UART driver, loaded with LD_PRELOAD into the program that opens the board's
 * serial port. The board stand-in's port is a pseudo-terminal (socat, linked as /dev/ttyS50),
 * which has no modem lines and no serial_struct, so jssc's setParams(..., true, true) and its
 * non-standard rates (1250000 goes through TIOCGSERIAL/TIOCSSERIAL) fail on it. For pty slaves
 * this answers those ioctls as a UART driver would; every other ioctl, and every other file,
 * goes to the real one.
 *
 *   gcc -shared -fPIC -o target/libptyuart.so stubs/ptyuart.c -ldl
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <linux/serial.h>
#include <stdarg.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>

#define MAX_FD 4096
/* the UART clock of a USB serial adapter: 1250000 baud is divisor 19 */
#define BAUD_BASE 24000000

static int lines[MAX_FD];
static struct serial_struct serial[MAX_FD];

/* Unix98 pty slaves have majors 136 to 143. */
static int is_pty_slave(int fd)
{
	struct stat st;
	return fd >= 0 && fd < MAX_FD && fstat(fd, &st) == 0 && S_ISCHR(st.st_mode)
		&& major(st.st_rdev) >= 136 && major(st.st_rdev) <= 143;
}

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...);
	va_list ap;
	void *arg;

	va_start(ap, request);
	arg = va_arg(ap, void *);
	va_end(ap);
	if (!real_ioctl)
		real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");

	if (is_pty_slave(fd)) {
		switch (request) {
		case TIOCMGET:
			/* the board is always there: carrier, data set ready and clear to send */
			*(int *) arg = lines[fd] | TIOCM_CD | TIOCM_DSR | TIOCM_CTS;
			return 0;
		case TIOCMSET:
			lines[fd] = *(int *) arg & (TIOCM_RTS | TIOCM_DTR);
			return 0;
		case TIOCMBIS:
			lines[fd] |= *(int *) arg & (TIOCM_RTS | TIOCM_DTR);
			return 0;
		case TIOCMBIC:
			lines[fd] &= ~*(int *) arg;
			return 0;
		case TIOCGSERIAL:
			if (serial[fd].baud_base == 0) {
				serial[fd].type = PORT_16550A;
				serial[fd].line = fd;
				serial[fd].baud_base = BAUD_BASE;
			}
			memcpy(arg, &serial[fd], sizeof(struct serial_struct));
			return 0;
		case TIOCSSERIAL:
			memcpy(&serial[fd], arg, sizeof(struct serial_struct));
			serial[fd].baud_base = BAUD_BASE;
			return 0;
		}
	}
	return real_ioctl(fd, request, arg);
}
